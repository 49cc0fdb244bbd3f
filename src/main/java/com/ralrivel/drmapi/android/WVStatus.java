/*
 * Names the possible outcomes of a DRM request and turns native integer codes into them by their
 * position in the list.
 */
package com.ralrivel.drmapi.android;

/**
 * Result of a DRM request, posted with each event.
 */
public enum WVStatus {
    OK,
    MandatorySettingAbsent,
    SystemCallError,
    TamperDetected,
    CantConnectToMediaServer,
    LostConnection,
    FileNotPresent,
    OutOfRange;

    /**
     * The status for a native status code, which is its position in this list. Any other code is
     * a SystemCallError.
     */
    public static WVStatus fromCode(int code) {
        WVStatus[] all = values();
        // Example: code 3 gives TamperDetected, while -1 or 8 gives SystemCallError. Reordering
        // the constants changes which native code means what.
        return code >= 0 && code < all.length ? all[code] : SystemCallError;
    }
}
