/*
 * Stand-in for the native DRM module behind JNI, a device library that can't be loaded here. It
 * treats every asset as clear content: initialization succeeds, sessions open, the key is ready
 * and decrypt leaves the bytes as they are. Like the module, decrypt answers only the bytes that lie
 * inside the part set by setRange (its end exclusive; an end of 0 or 1 is unknown, and then every
 * byte is sent). It holds no licence and grants none.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class JNI {

    private static final JNI instance = new JNI();

    /**
     * Per asset, the served part as {next offset, end exclusive}.
     */
    private final Map<String, long[]> parts = new ConcurrentHashMap<String, long[]>();

    static JNI getInstance() {
        return instance;
    }

    /**
     * The seed of the integrity checks, from the device id and a random number.
     */
    int a(String deviceId, int random) {
        return deviceId.hashCode() ^ random;
    }

    /**
     * Initializes the module; answers {native status code, message}.
     */
    String[] a(String deviceId, String drmServer, String assetDbPath, String portalKey,
               String caUserData, String deviceIdKey, String streamId, int licenseType,
               String androidId, String wifiMac, String hwDevice, String hwModel, String uid,
               String sessionId) {
        return new String[] {String.valueOf(WVStatus.OK.ordinal()), "clear content only"};
    }

    int open(String asset) {
        return WVStatus.OK.ordinal();
    }

    boolean isEncrypted(String asset) {
        return false;
    }

    boolean isKeyReady(String asset) {
        return true;
    }

    int decrypt(String asset, byte[] buffer, int length) {
        long[] part = parts.get(asset);
        if (part == null || part[1] <= 1) {
            return length;
        }
        long left = part[1] - part[0];
        part[0] += length;
        return (int) Math.max(0, Math.min(length, left));
    }

    /**
     * Clear content has no length of its own here: a remote asset's is the Content-Length its
     * server declares; a local file's is left to its data source (0).
     */
    long length(String asset) {
        if (!asset.startsWith("http")) {
            return 0;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(asset).openConnection();
            connection.setRequestMethod("HEAD");
            long length = connection.getContentLengthLong();
            connection.disconnect();
            return Math.max(length, 0);
        } catch (IOException e) {
            return 0;
        }
    }

    void setRange(String asset, long start, long end) {
        parts.put(asset, new long[] {start, end});
    }

    void close(String asset) {
        parts.remove(asset);
    }
}
