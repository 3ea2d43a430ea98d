package com.norvanix.rtp.packet.feedback;

import com.norvanix.rtcp.feedback.PayloadFeedbackMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Request for a new picture that the RTCP sender answers packet loss with: on the wire a picture
 * loss indication (payload specific feedback, FMT 1, no FCI).
 */
public class NackRequestMessage extends PayloadFeedbackMessage {

    public NackRequestMessage() {
        // FMT 1 is what getType maps to PLI for payload feedback.
        fmt = 1;
    }

    @Override
    protected ChannelBuffer buildPayload() {
        // A PLI has no FCI, so nothing follows the two SSRCs.
        return ChannelBuffers.EMPTY_BUFFER;
    }
}
