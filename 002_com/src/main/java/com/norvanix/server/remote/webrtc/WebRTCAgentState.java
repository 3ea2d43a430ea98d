/*
 * Six agent lifecycle states: new, connected, SDP processed locally and remotely, failed, stopped.
 */
package com.norvanix.server.remote.webrtc;

/**
 * Состояние агента
 */
public enum WebRTCAgentState {

    NEW,
    CONNECTED,
    PROCESSED_LOCAL,
    PROCESSED_REMOTE,
    FAILED,
    STOPPED
}
