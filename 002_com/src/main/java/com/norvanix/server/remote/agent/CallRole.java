package com.norvanix.server.remote.agent;

/**
 * Possible call roles
 */
public enum CallRole {
    /**
     * Passed to WebRtcCallAgent on creation and kept as its role.
     */
    CALLER, CALLEE, NONE
}
