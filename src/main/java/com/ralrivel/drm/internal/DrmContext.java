/*
 * Declares what the library needs from its caller: a context for system services such as
 * connectivity, and a callback for every posted event.
 */
package com.ralrivel.drm.internal;

import android.content.Context;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

/**
 * The manager that the library's caller provides: its Android context, and where the library
 * posts its events.
 */
public interface DrmContext {

    Context getContext();

    void onEvent(WVEvent event, WVStatus status, String message, HashMap<String, Object> attributes);
}
