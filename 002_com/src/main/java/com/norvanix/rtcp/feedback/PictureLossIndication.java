package com.norvanix.rtcp.feedback;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Picture loss indication (RFC 4585, 6.3.1): payload specific feedback with FMT 1 and no FCI.
 */
public class PictureLossIndication extends PayloadFeedbackMessage {

    public PictureLossIndication() {
        // FMT 1 means PLI only under payload specific feedback; under transport feedback, FMT 1 is
        // a generic NACK.
        fmt = 1;
    }

    @Override
    protected ChannelBuffer buildPayload() {
        // PLI has no FCI, so nothing follows the two SSRCs.
        return ChannelBuffers.EMPTY_BUFFER;
    }

    @Override
    public String toString() {
        return "PictureLossIndication{senderSsrc=" + senderSsrc + ", mediaSsrc=" + mediaSsrc + "}";
    }
}
