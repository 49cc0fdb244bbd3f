/*
 * Stand-in for the Google Analytics v2 EasyTracker, which no registry serves. It sends nothing
 * over the network: screens and events go to the Android log under the tag "GAV2".
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public final class EasyTracker {

    private static final EasyTracker instance = new EasyTracker();
    private static final Tracker tracker = new Tracker();

    public static EasyTracker getInstance() {
        return instance;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    /**
     * Ignores the context; the real EasyTracker reads its settings through it.
     */
    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
        Log.i("activityStart: " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i("activityStop: " + activity.getClass().getSimpleName());
    }
}
