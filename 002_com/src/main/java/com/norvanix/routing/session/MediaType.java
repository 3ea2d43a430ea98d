package com.norvanix.routing.session;

/**
 * Network channel media type
 */
public enum MediaType {
    /**
     * Audio channel
     */
    AUDIO,
    /**
     * Video channel
     */
    VIDEO,
    DATA;
}
