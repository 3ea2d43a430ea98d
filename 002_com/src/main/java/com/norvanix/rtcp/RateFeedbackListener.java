package com.norvanix.rtcp;

/**
 * Told by the RTCP sender about the feedback it sent.
 */
public interface RateFeedbackListener {

    /**
     * @param count number of lost packets asked for in the compound just sent.
     */
    void onFeedbackCount(int count);

    /**
     * A key frame was asked for (PLI or FIR) in the compound just sent.
     */
    void onKeyframeRequest();
}
