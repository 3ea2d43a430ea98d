package com.norvanix.webrtc.rtcp.congestion;

/**
 * Told the bitrate a delay based estimator allows.
 */
public interface EstimateListener {

    /**
     * @param rate estimated available bitrate in bits per second
     */
    void onEstimate(long rate);
}
