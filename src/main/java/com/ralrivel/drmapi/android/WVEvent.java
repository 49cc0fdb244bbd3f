/*
 * Lists the kinds of event the library reports to its caller's handler, each reported together
 * with a status.
 */
package com.ralrivel.drmapi.android;

/**
 * Events that the DRM library posts to its caller.
 */
public enum WVEvent {
    Initialized,
    InitializeFailed,
    Playing
}
