/*
 * Stand-in for the provider API server, which can't be had here. It listens on 127.0.0.1 and
 * answers the two calls that the app makes from the plain data file providers.json:
 *   GET /api/v1/provider_related_media/<pcode>/<embedCode>?signature=...&timestamp=...
 *   GET /api/v1/related_media/<pcode>   (the related_media URL that the first call hands out)
 * and serves the preview images named in the data file under /images/.
 * Start: ProviderApiServer <port> <signing secret> [data file]
 */
package providerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProviderApiServer {

    private static final String PROVIDER_PATH = "/api/v1/provider_related_media/";
    private static final String MEDIA_PATH = "/api/v1/related_media/";
    private static final String IMAGE_PATH = "/images/";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final HttpServer server;
    private final String secret;
    private final File dataFile;
    private final Map<String, JSONObject> providers = new HashMap<String, JSONObject>();

    private ProviderApiServer(int port, String secret, File dataFile) throws IOException, JSONException {
        this.secret = secret;
        this.dataFile = dataFile;
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        JSONArray list = new JSONObject(text).getJSONArray("providers");
        for (int i = 0; i < list.length(); i++) {
            providers.put(list.getJSONObject(i).getString("pcode"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static ProviderApiServer start(int port, String secret, File dataFile)
            throws IOException, JSONException {
        ProviderApiServer apiServer = new ProviderApiServer(port, secret, dataFile);
        apiServer.server.start();
        return apiServer;
    }

    public String getHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String pcode = path.startsWith(MEDIA_PATH) ? path.substring(MEDIA_PATH.length()) : null;
        File image = path.startsWith(IMAGE_PATH) && path.indexOf('/', IMAGE_PATH.length()) < 0
                ? new File(dataFile.getParentFile(), path.substring(IMAGE_PATH.length())) : null;
        try {
            if (path.startsWith(PROVIDER_PATH)) {
                String[] codes = path.substring(PROVIDER_PATH.length()).split("/");
                send(exchange, 200, "application/json", provider(codes[0], codes[1],
                        exchange.getRequestURI().getRawQuery()).toString().getBytes(StandardCharsets.UTF_8));
            } else if (pcode != null && providers.containsKey(pcode)) {
                send(exchange, 200, "application/json",
                        relatedMedia(providers.get(pcode)).toString().getBytes(StandardCharsets.UTF_8));
            } else if (image != null && image.isFile()) {
                send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject provider(String pcode, String embedCode, String query) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String timestamp = params.get("timestamp");
        String signature = params.get("signature");
        if (timestamp == null || signature == null
                || !signature.equals(sign(secret + pcode + embedCode + timestamp))) {
            return new JSONObject().put("error", "bad signature");
        }
        JSONObject provider = providers.get(pcode);
        if (provider == null) {
            return new JSONObject().put("error", "unknown pcode");
        }
        if (provider.optBoolean("opt_out")) {
            return new JSONObject().put("error", "provider opted out");
        }
        JSONObject data = new JSONObject();
        data.put("content_name", provider.getString("content_name"));
        data.put("default_url", provider.getString("default_url"));
        data.put("pcode", pcode);
        data.put("related_media", getHost() + MEDIA_PATH + pcode);
        return new JSONObject().put("data", data);
    }

    /**
     * Dates are kept in the data file as days before now, so the answer stays recent.
     */
    private JSONObject relatedMedia(JSONObject provider) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        JSONArray videos = provider.getJSONArray("videos");
        JSONArray results = new JSONArray();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            JSONObject result = new JSONObject();
            result.put("name", video.getString("name"));
            result.put("description", video.getString("description"));
            result.put("duration", video.getInt("duration"));
            result.put("embed_code", video.getString("embed_code"));
            result.put("preview_image_url", video.has("image")
                    ? getHost() + IMAGE_PATH + video.getString("image") : JSONObject.NULL);
            String dateName = video.has("updated_days_ago") ? "updated" : "created";
            long daysAgo = video.getLong(dateName + "_days_ago");
            result.put(dateName + "_at", format.format(new Date(System.currentTimeMillis() - daysAgo * DAY)));
            results.put(result);
        }
        return new JSONObject().put("results", results);
    }

    /**
     * Base64 of the SHA-256 digest, unpadded and cut to 43 characters, as the app signs.
     */
    private static String sign(String content) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.getBytes());
        return Base64.getEncoder().withoutPadding().encodeToString(digest).substring(0, 43);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 2 ? args[2] : "stubs/providerapi/providers.json");
        ProviderApiServer apiServer = start(Integer.parseInt(args[0]), args[1], data);
        System.out.println("Provider API stand-in listening on " + apiServer.getHost());
    }
}
