/*
 * Checks three cases through the test Player. A byte range from a file on disk comes back as 206
 * with that Content-Range and a Playing OK event. A start past the end posts Playing OutOfRange.
 * An in-memory WVChunkedRandomAccessFile asked for without a Range comes back whole under 200 OK.
 */
package com.ralrivel.drm.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.ralrivel.drmapi.android.WVChunkedRandomAccessFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * LocalMediaServer serving a local file, by path or as a WVChunkedRandomAccessFile, to a media
 * player.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaServerTest {

    private final byte[] content = new byte[1000];
    private final Player player = new Player();
    private LocalMediaServer server;

    {
        for (int i = 0; i < content.length; i++) {
            // i * 3 wraps into a byte, so neighbouring offsets hold different values and a shifted
            // range fails the array comparison.
            content[i] = (byte) (i * 3);
        }
    }

    @After
    public void tearDown() {
        server.close();
    }

    private LocalMediaServer serveFile() throws Exception {
        File file = File.createTempFile("clip", ".mp4");
        // deleteOnExit removes the temporary file only when the JVM ends, not after each test.
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        return new LocalMediaServer(player, file.getPath(), 0);
    }

    @Test
    public void answersPartialContentFromTheAskedOffset() throws Exception {
        server = serveFile();
        player.get(server.getUrl(), "100-199");
        assertTrue(player.head, player.head.startsWith("HTTP/1.1 206 Partial Content\r\n"));
        assertTrue(player.head, player.head.contains("Content-Range: bytes 100-199/1000\r\n"));
        assertArrayEquals(Arrays.copyOfRange(content, 100, 200), player.body);
        assertTrue(player.events.contains("Playing OK null"));
    }

    @Test
    public void postsOutOfRangePastTheEnd() throws Exception {
        server = serveFile();
        player.get(server.getUrl(), "5000-");
        // The event is polled rather than checked once, since it need not be posted by the time
        // get returns.
        player.waitForEvent("Playing OutOfRange null");
    }

    @Test
    public void servesAChunkedFileWhole() throws Exception {
        server = new LocalMediaServer(player, new WVChunkedRandomAccessFile() {
            private int position;

            @Override
            public int read(byte[] buffer) {
                // count turns negative after a seek past the end; the Math.max calls then copy
                // nothing and leave position as it is, and -1 marks the end of data. For example,
                // at position 1000 with 1000 bytes, count is 0 and read returns -1.
                int count = Math.min(buffer.length, content.length - position);
                System.arraycopy(content, position, buffer, 0, Math.max(count, 0));
                position += Math.max(count, 0);
                return count > 0 ? count : -1;
            }

            @Override
            public void seek(long position) {
                this.position = (int) position;
            }

            @Override
            public long length() {
                return content.length;
            }
        });
        player.get(server.getUrl(), null);
        assertTrue(player.head, player.head.startsWith("HTTP/1.1 200 OK\r\n"));
        assertArrayEquals(content, player.body);
    }
}
