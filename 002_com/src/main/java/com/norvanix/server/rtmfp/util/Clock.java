package com.norvanix.server.rtmfp.util;

/**
 * Source of the base interval, in milliseconds, that the retransmission and flush timers of a
 * session start from.
 */
public interface Clock {

    /**
     * Milliseconds. SessionState gives 1000 until a ping is known, and at least 200 after that.
     */
    int now();
}
