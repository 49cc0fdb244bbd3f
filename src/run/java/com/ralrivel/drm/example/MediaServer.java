/*
 * Accepts connections on a loopback socket from one thread and hands each connection to its own
 * thread. That thread answers HTTP/1.1 requests one after another on the same connection until the
 * client closes it. Every request line is appended to requests, a copy-on-write list, so a test
 * can read it while answer threads are still adding. Closing the server socket makes accept throw,
 * which ends the accept thread. Connections already open keep being served until their clients
 * hang up.
 */
package com.ralrivel.drm.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

/**
 * A small remote media server on 127.0.0.1: serves content, whole or by byte range, at
 * /media/clip.mp4 (at /slow/clip.mp4 in parts of 100 bytes, 100 ms apart) and answers
 * /old/clip.mp4 with a 302 to it (/moved/clip.mp4 with a 302 that names only its path). It keeps
 * the request lines it gets.
 */
public final class MediaServer {

    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final byte[] content;
    private final ServerSocket socket;

    public MediaServer(byte[] content) throws IOException {
        this.content = content;
        // Port 0 with a backlog of 50, bound to loopback only; the chosen port can be learned only
        // through url().
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    Socket connection = socket.accept();
                    new Thread(() -> answer(connection)).start();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
    }

    /**
     * The caller chooses the host part, so the same server can be reached by address or by another
     * name for loopback; the port is always the bound one.
     */
    public String url(String host, String path) {
        return "http://" + host + ":" + socket.getLocalPort() + path;
    }

    public void close() throws IOException {
        socket.close();
    }

    private void answer(Socket connection) {
        try (Socket s = connection) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            OutputStream out = s.getOutputStream();
            // Each pass reads one request line and its headers and writes one response. A null
            // line means the client has closed the connection.
            for (String request; (request = in.readLine()) != null; ) {
                requests.add(request);
                // By default the whole content is served: for 4096 bytes, start is 0 and end is
                // 4095.
                int start = 0;
                int end = content.length - 1;
                String range = null;
                // Reading stops at the blank line that ends the headers. Only a Range header is
                // understood, and no request body is read.
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    if (line.startsWith("Range: bytes=")) {
                        // Example: bytes=100-1099 on 4096 bytes gives start 100, end 1099 and
                        // Content-Range bytes 100-1099/4096. bytes=1000- splits into a single
                        // part, so end stays at the last byte. The end is capped at the content
                        // size; the start is not checked.
                        String[] ends = line.substring("Range: bytes=".length()).split("-");
                        start = Integer.parseInt(ends[0]);
                        end = ends.length > 1 ? Math.min(Integer.parseInt(ends[1]), end) : end;
                        range = "Content-Range: bytes " + start + "-" + end + "/" + content.length + "\r\n";
                    }
                }
                // Redirects have an empty body. /old/ gets an absolute Location on this port,
                // while /moved/ gets only the path, which the client must resolve against its
                // request URL.
                if (request.contains("/old/") || request.contains("/moved/")) {
                    String location = request.contains("/old/") ? url("127.0.0.1", "/media/clip.mp4") : "/media/clip.mp4";
                    out.write(("HTTP/1.1 302 Found\r\nLocation: " + location
                            + "\r\nContent-Length: 0\r\n\r\n").getBytes());
                    continue;
                }
                // The status and headers are sent for any method with the same Content-Length, but
                // only GET gets a body.
                out.write(((range == null ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 206 Partial Content\r\n" + range)
                        + "Content-Length: " + (end - start + 1) + "\r\n\r\n").getBytes());
                if (request.startsWith("GET")) {
                    // For /slow/ paths the body is sent in 100-byte writes. For example, bytes
                    // 0-999 take ten writes of 100 bytes with pauses between them; other paths
                    // send the whole range in one write.
                    int part = request.contains("/slow/") ? 100 : content.length;
                    for (int from = start; from <= end; from += part) {
                        out.write(content, from, Math.min(part, end - from + 1));
                        out.flush();
                        // The pause applies only when part is smaller than the content, so slow
                        // paths on content of 100 bytes or less are sent without waiting.
                        if (part < content.length) {
                            LockSupport.parkNanos(100000000L);
                        }
                    }
                }
                out.flush();
            }
        } catch (IOException e) {
            // the client dropped the connection
        }
    }
}
