package com.norvanix.rtcp.feedback;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.feedback.FeedbackPacket;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Feedback message of RFC 4585: the SSRC of the sender, the SSRC of the media source and the
 * feedback control information (FCI) that {@link #buildPayload()} gives.
 */
public abstract class RtcpMessage extends FeedbackPacket {

    protected RtcpMessage(RtcpPacket.Type type) {
        super(type);
    }

    /**
     * Subclasses return only the FCI, without the header or the SSRCs.
     */
    @Override
    protected abstract ChannelBuffer buildPayload();
}
