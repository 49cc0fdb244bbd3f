/*
 * Writes warnings to the Android log under one tag shared by the whole library.
 */
package com.ralrivel.drm.internal;

import android.util.Log;

/**
 * The library's log.
 */
final class Logger {

    private static final String TAG = "DRM";

    static void warn(String message) {
        Log.w(TAG, message);
    }
}
