package com.norvanix.media.ice.stats;

/**
 * Possible qualities levels of packet stream 
 */
public enum QualityLevel {
    /**
     * Stream quality is unknown
     */
    UNKNOWN, 
    /**
     * Stream quality is bad
     */
    BAD, 
    /**
     * Stream quality is good
     */
    GOOD, 
    /**
     * Stream quality is perfect
     */
    PERFECT}
