/*
 * Lists the actions a session can be started for; playing is the only one.
 */
package com.ralrivel.drm.internal;

/**
 * What a session is opened for.
 */
public enum Action {
    Play
}
