package com.norvanix.server.remote.rtsp;

/**
 * Enumerates RTSP agent states, from NEW through setup, playback, teardown and disconnect.
 */
public enum RtspAgentState {
    NEW,
    CONNECTING,
    REDIRECT,
    DESCRIBE,
    SETUP_AUDIO,
    SETUP_VIDEO,
    PLAY_SENT,
    PLAYING,
    TEARDOWN_SENT,
    DISCONNECTED,
    SWITCHING_TRANSPORT
}
