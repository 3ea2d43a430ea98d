/*
 * Thin AudioStats subclass that only forwards its name and stream name.
 */
package com.norvanix.media.stats;

public class AudioStatistic extends AudioStats {

    public AudioStatistic(String name, String streamName) {
        super(name, streamName);
    }
}
