/*
 * Carries a WVStatus with the message, so the failure's status can be reported, not only its text.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

/**
 * A failed DRM request, with the status to report.
 */
public class DrmException extends Exception {

    public final WVStatus status;

    public DrmException(WVStatus status, String message) {
        super(message);
        this.status = status;
    }
}
