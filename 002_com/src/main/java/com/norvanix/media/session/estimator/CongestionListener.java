package com.norvanix.media.session.estimator;

/**
 * Told by the congestion control of an RTP session that the bitrate goes beyond what was asked
 * for.
 */
public interface CongestionListener {

    /**
     * Both are bitrates, and reportedBitrate is the figure found to exceed requestedBitrate.
     */
    void onBitrateOveruse(long requestedBitrate, long reportedBitrate);
}
