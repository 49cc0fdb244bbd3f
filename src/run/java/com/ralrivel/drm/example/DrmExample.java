/*
 * Exercises the DRM library end to end under Robolectric, with this class acting as the DrmContext
 * that supplies the Android context and receives events. Initialization is started and joined
 * before anything else. Next, a proxy in front of a MediaServer holding 4096 zero bytes is fetched
 * once. Then a LocalMediaServer serving a 2048-byte temporary file is fetched once. Each fetch
 * goes through play with a Range header, as a media player would send it.
 */
package com.ralrivel.drm.example;

import android.content.Context;

import com.ralrivel.drm.internal.DrmContext;
import com.ralrivel.drm.internal.DrmInitializer;
import com.ralrivel.drm.internal.HttpProxy;
import com.ralrivel.drm.internal.LocalMediaServer;
import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * The DRM library as its caller uses it, under Robolectric: a manager that prints the events it
 * gets, initialization, remote content through the local proxy and a local file through the
 * local media server, each fetched as a media player does.
 * Run: mvn -q test -Dtest=DrmExample
 */
@RunWith(RobolectricTestRunner.class)
public class DrmExample implements DrmContext {

    @Override
    public Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public void onEvent(WVEvent event, WVStatus status, String message, HashMap<String, Object> attributes) {
        // A null message prints nothing after the status; otherwise the message follows in
        // parentheses.
        System.out.println("event: " + event + " " + status + (message == null ? "" : " (" + message + ")"));
    }

    /**
     * Sends a GET with the given Range header and prints the status line (header field 0) and
     * Content-Range. It then reads exactly Content-Length bytes; if that header is missing, the
     * length is -1 and readNBytes throws.
     */
    private static void play(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Range", "bytes=" + range);
        System.out.println("GET " + url + " Range: bytes=" + range);
        System.out.println("  " + connection.getHeaderField(0));
        System.out.println("  Content-Range: " + connection.getHeaderField("Content-Range"));
        try (InputStream in = connection.getInputStream()) {
            System.out.println("  bytes: " + in.readNBytes(connection.getContentLength()).length);
        }
        connection.disconnect();
    }

    @Test
    public void run() throws Exception {
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("WVPortalKey", "example-portal");
        settings.put("WVDRMServer", "http://127.0.0.1/drm");
        DrmInitializer initializer = new DrmInitializer(this, settings);
        initializer.start();
        // Waiting here makes the initialization events print before any media is fetched.
        initializer.join();

        byte[] content = new byte[4096];
        MediaServer remote = new MediaServer(content);
        HttpProxy proxy = new HttpProxy(this, remote.url("127.0.0.1", "/media/clip.mp4"));
        // If the proxy passes the Range header on, MediaServer answers 206 with bytes
        // 100-1099/4096, which is 1000 bytes.
        play(proxy.getUrl(), "100-1099");
        proxy.close();
        remote.close();

        File file = File.createTempFile("clip", ".mp4");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[2048]);
        LocalMediaServer mediaServer = new LocalMediaServer(this, file.getPath(), 0);
        // The open-ended range 1000- on the 2048-byte file covers bytes 1000 to 2047, which is
        // 1048 bytes.
        play(mediaServer.getUrl(), "1000-");
        mediaServer.close();
    }
}
