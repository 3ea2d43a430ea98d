/*
 * Three lifecycle stages that a media session reports through getState.
 */
package com.norvanix.media.session;

public enum SessionState {
    NEW,
    PRE_INITIALIZED,
    INITIALIZED
}
