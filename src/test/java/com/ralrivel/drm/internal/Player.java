/*
 * Each event is kept as the text of its event, status and message, such as Playing OK null. get
 * leaves the last reply's head and body in fields for the test to read.
 */
package com.ralrivel.drm.internal;

import android.content.Context;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the library caller's part: a manager that records the events it gets, and a media player
 * that asks a data source for its content over 127.0.0.1.
 */
final class Player implements DrmContext {

    /**
     * The list is copy-on-write because the library's threads add events while tests read, count
     * and stream it from their own thread.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();
    String head;
    byte[] body;

    @Override
    public Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public void onEvent(WVEvent event, WVStatus status, String message, HashMap<String, Object> attributes) {
        events.add(event + " " + status + " " + message);
    }

    /**
     * Sends a GET for the URL's path with the given Range header, reads the header block (empty if
     * the connection ends first) and then everything the data source sends until it ends the
     * connection.
     */
    void get(String url, String range) throws IOException {
        int port = Integer.parseInt(url.replaceAll("^http://127.0.0.1:(\\d+)/.*$", "$1"));
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A read that waits over 10 seconds throws, so a stalled server fails the test instead
            // of hanging it.
            socket.setSoTimeout(10000);
            String path = url.substring(url.indexOf('/', "http://".length()));
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
                    + "\r\n" + (range == null ? "" : "Range: bytes=" + range + "\r\n") + "\r\n").getBytes());
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream headBytes = new ByteArrayOutputStream();
            // The end check comes before each read, so reading stops right after the blank line
            // and leaves the body in the stream.
            for (int c; !headBytes.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1; ) {
                headBytes.write(c);
            }
            head = headBytes.toString();
            body = in.readAllBytes();
        }
    }

    void waitForEvent(String event) throws InterruptedException {
        // This allows up to 500 polls 20 ms apart, about 10 seconds in all.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(20);
        }
        if (!events.contains(event)) {
            throw new AssertionError(event + " not in " + events);
        }
    }
}
