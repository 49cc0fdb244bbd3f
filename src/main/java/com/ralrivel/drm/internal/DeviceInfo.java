/*
 * Builds a device id from the manufacturer, model and build fingerprint. The secret is computed
 * lazily as the SHA-256 digest of that id's bytes in the default charset. Both synchronized
 * methods share one cached array; clear zeroes it in place before dropping it, so the next
 * getSecret computes it again.
 */
package com.ralrivel.drm.internal;

import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Identifies the device to the native module. The secret is derived from the device id and kept
 * only until initialization has finished.
 */
final class DeviceInfo {

    private static byte[] secret;

    static String getDeviceId() {
        return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT;
    }

    static synchronized byte[] getSecret() throws NoSuchAlgorithmException {
        if (secret == null) {
            secret = MessageDigest.getInstance("SHA-256").digest(getDeviceId().getBytes());
        }
        return secret;
    }

    static synchronized void clear() {
        if (secret != null) {
            Arrays.fill(secret, (byte) 0);
            secret = null;
        }
    }
}
