package com.norvanix.server.remote.rtmp;

/**
 * States of an RTMP client connection.
 */
public enum PublisherState {
    NEW,
    CONNECTING,
    CONNECTED,
    /**
     * Apart from NEW, this is the only state connect() accepts, and close() ignores it.
     */
    NEED_AUTH,
    PUBLISHING,
    PLAYING,
    AUTH_FAILED,
    FAILED,
    STOPPED
}
