package com.norvanix.media.utils;

/**
 * An enum to specify current unit for stream timestamps
 */
public enum TimestampUnit {
    /**
     * Milliseconds
     */
    MILLISECONDS,
    /**
     * Samples
     */
    SAMPLES
}
