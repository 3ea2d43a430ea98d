package com.norvanix.rtp.packet.feedback;

import com.norvanix.rtcp.feedback.RtcpMessage;
import com.norvanix.rtp.packet.RtcpPacket;

/**
 * Feedback that the local side sends as it is: the RTCP sender sets its own SSRC as the sender
 * SSRC and puts it into the next compound.
 */
public abstract class SenderFeedbackMessage extends RtcpMessage {

    /**
     * The RTCP packet type of the message is chosen by the subclass.
     */
    protected SenderFeedbackMessage(RtcpPacket.Type type) {
        super(type);
    }
}
