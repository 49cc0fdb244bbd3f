/*
 * Stand-in for the Google Analytics v2 Tracker: an event is written to the Android log, not sent.
 */
package com.google.analytics.tracking.android;

public final class Tracker {

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i("sendEvent: " + category + " | " + action + " | " + label + " | " + value);
    }
}
