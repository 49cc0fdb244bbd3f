package com.ralrivel.drm.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrivel.drm.example.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HttpProxyTest {

    private final byte[] content = new byte[1000];
    private final Player player = new Player();
    private MediaServer remote;
    private HttpProxy proxy;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        remote = new MediaServer(content);
    }

    @After
    public void tearDown() throws IOException {
        // headerRules calls only static helpers and never creates a proxy.
        if (proxy != null) {
            proxy.close();
        }
        remote.close();
    }

    /**
     * Bytes 100-199 must arrive exactly, under a 206 whose Content-Range keeps the player's range
     * and the 1000-byte total.
     */
    private void assertRangeServed() throws IOException {
        player.get(proxy.getUrl(), "100-199");
        assertTrue(player.head, player.head.startsWith("HTTP/1.1 206 Partial Content\r\n"));
        assertTrue(player.head, player.head.contains("Content-Range: bytes 100-199/1000\r\n"));
        assertArrayEquals(Arrays.copyOfRange(content, 100, 200), player.body);
    }

    @Test
    public void playerGetsTheRemoteRangeWithContentRangeRewritten() throws Exception {
        proxy = new HttpProxy(player, remote.url("127.0.0.1", "/media/clip.mp4?token=use-77"));
        assertRangeServed();
        // The remote must receive the configured path and query unchanged, not the proxy's own URL
        // path.
        assertTrue(remote.requests.toString(), remote.requests.contains("GET /media/clip.mp4?token=use-77 HTTP/1.1"));
        assertEquals("Playing OK null", player.events.get(0));
    }

    @Test
    public void redirectFromTheRemoteIsFollowed() throws Exception {
        proxy = new HttpProxy(player, remote.url("127.0.0.1", "/old/clip.mp4"));
        // The expectations are the same as for the direct request: following the remote's redirect
        // must not change the range or Content-Range the player sees.
        assertRangeServed();
    }

    @Test
    public void contentThatKeepsComingReachesThePlayerWhole() throws Exception {
        proxy = new HttpProxy(player, remote.url("127.0.0.1", "/slow/clip.mp4"));
        // Without a Range the whole 1000 bytes must arrive, so the proxy must keep forwarding
        // until the remote ends.
        player.get(proxy.getUrl(), null);
        assertArrayEquals(content, player.body);
    }

    @Test
    public void redirectWithoutAHostIsReportedAndTheProxyServesOn() throws Exception {
        proxy = new HttpProxy(player, remote.url("127.0.0.1", "/moved/clip.mp4"));
        // Each of the two requests must report the host-less Location, and the second shows that
        // the proxy still accepts connections after a failure.
        player.get(proxy.getUrl(), null);
        player.get(proxy.getUrl(), null);
        assertEquals(player.events.toString(), 2, player.events.stream()
                .filter("Playing CantConnectToMediaServer Invalid redirection: /media/clip.mp4"::equals).count());
    }

    @Test
    public void refusedConnectionIsReportedAndRetriedAfterAPause() throws Exception {
        remote.close();
        proxy = new HttpProxy(player, remote.url("127.0.0.1", "/media/clip.mp4"));
        // No get is made here, so the proxy reaches for the remote by itself once it is created.
        player.waitForEvent("Playing CantConnectToMediaServer Media server refused the connection");
        Thread.sleep(500);
        // Exactly two events half a second later means one retry has reported and a second has
        // not, which bounds the pause from both sides.
        assertEquals(player.events.toString(), 2, player.events.size());
    }

    @Test
    public void requestIsRewrittenForTheRemoteAndTheResponseForThePlayer() throws Exception {
        proxy = new HttpProxy(player, remote.url("localhost", "/media/clip.mp4"));
        player.waitForEvent("Playing OK null");

        String head = "HTTP/1.1 206 Partial Content\r\nContent-Length: 101\r\n"
                + "Content-Range: bytes 100-200/1000\r\n\r\n";
        // The remote sent one byte more (100-200, 101 bytes) than was asked for; both headers are
        // cut to the player's 100-199, so Content-Length becomes 199 - 100 + 1 = 100.
        assertEquals("HTTP/1.1 206 Partial Content\r\nContent-Length: 100\r\n"
                + "Content-Range: bytes 100-199/1000\r\n\r\n", proxy.rewriteResponse(head, new long[] {100, 199}));
        assertEquals("HTTP/1.1 206 Partial Content\r\ncontent-length: 100\r\ncontent-range: bytes 100-199/1000\r\n\r\n",
                proxy.rewriteResponse("HTTP/1.1 206 Partial Content\r\ncontent-length: 101\r\n"
                        + "content-range: bytes 100-200/1000\r\n\r\n", new long[] {100, 199}));

        // The array sets the remote's range, so the player's 100-199 becomes 100-200, HEAD becomes
        // GET, and the remote's path and Host replace the player's. An end of 0 leaves the range
        // open, as bytes=100-.
        assertEquals("GET /media/clip.mp4 HTTP/1.1\r\nHost: localhost\r\nRange: bytes=100-200\r\n\r\n",
                proxy.rewriteRequest("HEAD /clip.mp4 HTTP/1.1\r\nHost: 127.0.0.1:5555\r\nRange: bytes=100-199\r\n\r\n",
                        true, new long[] {100, 200}));
        assertEquals("GET /media/clip.mp4 HTTP/1.1\r\nHost: localhost\r\nRange: bytes=100-\r\n\r\n",
                proxy.rewriteRequest("GET /clip.mp4 HTTP/1.1\r\nHost: 127.0.0.1:5555\r\nRange: bytes=100-\r\n\r\n",
                        true, new long[] {100, 0}));
        // With false and no Range in the player's request, a Range line is still added from the
        // array.
        assertEquals("GET /media/clip.mp4 HTTP/1.1\r\nHost: localhost\r\nRange: bytes=100-200\r\n\r\n",
                proxy.rewriteRequest("GET /clip.mp4 HTTP/1.1\r\nHost: 127.0.0.1:5555\r\n\r\n",
                        false, new long[] {100, 200}));
        assertEquals("GET /media/clip.mp4 HTTP/1.1\r\nHost: localhost\r\nRange: bytes=100-\r\n\r\n",
                proxy.rewriteRequest("GET /clip.mp4 HTTP/1.1\r\nHost: 127.0.0.1:5555\r\n\r\n",
                        false, new long[] {100, 0}));
    }

    @Test
    public void headerRules() {
        // The result is the index just past the blank line: a 17-byte status line plus 2 gives 19,
        // and the trailing body is not counted.
        assertEquals(19, HttpProxy.findHeaderEnd("HTTP/1.1 200 OK\r\n\r\nbody".getBytes(), 23));
        // 0 means no header end was found: with length 18, the final \n lies outside the bytes
        // searched.
        assertEquals(0, HttpProxy.findHeaderEnd("HTTP/1.1 200 OK\r\n\r\n".getBytes(), 18));
        assertEquals(0, HttpProxy.findHeaderEnd("body\r\n\r\n".getBytes(), 8));

        assertEquals("http://b/x.mp4", HttpProxy.extractRedirect(
                "HTTP/1.1 302 Found\r\nLocation:  http://b/x.mp4\r\n\r\n"));
        // A Location header under a 200 status is not a redirect, so the result is null.
        assertNull(HttpProxy.extractRedirect("HTTP/1.1 200 OK\r\nLocation: http://b/x.mp4\r\n\r\n"));

        long[] range = {0, 999};
        // An open range keeps the array's old end, so {0, 999} becomes {100, 999}.
        assertTrue(HttpProxy.parseRange("GET / HTTP/1.1\r\nRange: bytes=100-\r\n\r\n", range));
        assertArrayEquals(new long[] {100, 999}, range);
        assertTrue(HttpProxy.parseRange("GET / HTTP/1.1\r\nRange: bytes=5-9\r\n\r\n", range));
        assertArrayEquals(new long[] {5, 9}, range);
        assertFalse(HttpProxy.parseRange("GET / HTTP/1.1\r\n\r\n", range));
    }
}
