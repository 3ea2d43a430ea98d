/*
 * Extends AudioStats and adds nothing beyond forwarding the session id and stream name.
 */
package com.norvanix.media.stats;

public class VideoStatistic extends AudioStats {

    public VideoStatistic(String sessionId, String streamName) {
        super(sessionId, streamName);
    }
}
