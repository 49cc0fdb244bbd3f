/*
 * Base of the library's request threads. Each one keeps the caller's DrmContext and reports
 * through postEvent, which passes the event, status, message and attributes straight to the
 * manager's onEvent on the calling thread. Subclasses choose which event reports the start of an
 * action.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/**
 * A request to the DRM library, run on a thread of its own, that posts its events to the manager.
 */
public abstract class RequestHandler extends Thread {

    protected final DrmContext manager;

    protected RequestHandler(DrmContext manager) {
        this.manager = manager;
    }

    /**
     * The event that reports the outcome of starting action.
     */
    protected abstract WVEvent getInitEvent(Action action, WVStatus status);

    protected final void postEvent(WVEvent event, WVStatus status, String message,
                                   HashMap<String, Object> attributes) {
        manager.onEvent(event, status, message, attributes);
    }
}
