package com.norvanix.rtp.packet.feedback;

import com.norvanix.rtcp.feedback.RtcpFeedbackType;

/**
 * An RTCP feedback message, told apart by its feedback type.
 */
public interface RtcpFeedbackMessage {

    RtcpFeedbackType getType();

    /**
     * Returns the same value as getType; callers may use either name.
     */
    default RtcpFeedbackType getFeedbackType() {
        return getType();
    }
}
