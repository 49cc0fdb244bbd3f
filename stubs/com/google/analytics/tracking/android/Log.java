/*
 * Stand-in for the Google Analytics v2 Log: writes to the Android log under the tag "GAV2".
 */
package com.google.analytics.tracking.android;

public final class Log {

    private static final String TAG = "GAV2";

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    static void i(String message) {
        android.util.Log.i(TAG, message);
    }
}
