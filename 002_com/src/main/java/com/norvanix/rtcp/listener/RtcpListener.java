package com.norvanix.rtcp.listener;

/**
 * Told by the RTP session about the feedback it sends for the stream it receives.
 */
public interface RtcpListener {

    /**
     * @param count number of lost packets the session asked again for.
     */
    void recordLoss(int count);

    /**
     * The session asked for a key frame (PLI or FIR).
     */
    void recordPli();
}
