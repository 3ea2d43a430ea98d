package com.norvanix.media.rtp.depacketizer;

import com.norvanix.rtp.packet.RtcpFeedback;

import java.util.List;

/**
 * Told by a depacketizer that the sender should be asked for feedback: a key frame (PLI) or the
 * retransmission of the listed sequence numbers (NACK).
 */
public interface FeedbackListener {

    /**
     * One call carries one kind of feedback, and the sequence numbers apply to retransmission
     * requests.
     */
    void onFeedback(RtcpFeedback feedback, List<Integer> sequenceNumbers);

    /**
     * @return false while the listener wants no feedback requests
     */
    boolean isEnabled();
}
