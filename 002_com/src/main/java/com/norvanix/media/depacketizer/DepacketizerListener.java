package com.norvanix.media.depacketizer;

import com.norvanix.rtcp.feedback.RtcpFeedbackType;

import java.util.List;

public interface DepacketizerListener {

    /**
     * Reports the lost seq numbers together with the feedback kind to request.
     */
    void onPacketLoss(RtcpFeedbackType type, List<Integer> lostPackets);

    boolean hasPendingFrame();

    /**
     * True when lost packets can be requested again with NACK; otherwise the depacketizer stops
     * waiting for them.
     */
    boolean isNackSupported();

}
