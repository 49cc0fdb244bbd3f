/*
 * Keeps one process-wide list of request handlers. Serving threads add their handler when they
 * start and remove it when they finish. Both methods synchronize on the instance, because threads
 * call them concurrently.
 */
package com.ralrivel.drm.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * The request handlers whose sessions are open.
 */
public final class ListenerRegistry {

    private static final ListenerRegistry instance = new ListenerRegistry();

    private final List<RequestHandler> handlers = new ArrayList<RequestHandler>();

    public static ListenerRegistry getInstance() {
        return instance;
    }

    public synchronized void add(RequestHandler handler) {
        handlers.add(handler);
    }

    public synchronized void remove(RequestHandler handler) {
        handlers.remove(handler);
    }
}
