/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android no longer ships. It does the real
 * GET through the JDK's HttpURLConnection and hands the answer on as httpcore's response and
 * entity classes. Only the members that the app calls are here.
 */
package android.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

public final class AndroidHttpClient {

    private final String userAgent;

    private AndroidHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpGet request) throws IOException {
        // HttpURLConnection follows redirects by default; the real client turns redirecting off
        // and hands back the 3xx answer.
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        try {
            connection.setRequestProperty("User-Agent", userAgent);
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status,
                    connection.getResponseMessage());
            ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
            entity.setContentType(connection.getContentType());
            response.setEntity(entity);
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Does nothing here; the real close shuts down the client's connection manager and frees its
     * sockets.
     */
    public void close() {
    }
}
