package com.norvanix.rtcp.feedback;

import com.norvanix.rtp.packet.RtcpPacket;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Transport layer feedback message (RFC 4585, packet type 205).
 */
public abstract class FeedbackMessage extends RtcpMessage {

    protected FeedbackMessage() {
        super(RtcpPacket.Type.TRANSPORT_FEEDBACK);
    }

    /**
     * Reads a transport layer feedback message from its body: both SSRCs, then the FCI.
     *
     * @throws IllegalArgumentException for an FMT that is not read here.
     */
    public static FeedbackMessage parse(ChannelBuffer channelBuffer, boolean padding, byte fmt, int length) {
        // Both SSRCs are read first, so the FCI constructors get the buffer at the start of the
        // FCI with its remaining bytes as the length.
        long senderSsrc = channelBuffer.readUnsignedInt();
        long mediaSsrc = channelBuffer.readUnsignedInt();

        FeedbackMessage message;
        switch (fmt) {
            case 1:
                message = new GenericNackMessage(channelBuffer, channelBuffer.readableBytes());
                break;
            case 4:
                message = new TmmbnMessage(channelBuffer, channelBuffer.readableBytes());
                break;
            // RtcpPacket.decode catches this exception and keeps the packet as raw bytes.
            default:
                throw new IllegalArgumentException("Unknown transport layer feedback message fmt: " + fmt);
        }
        // The SSRCs are set after construction because the subclass constructors take only the
        // FCI.
        message.senderSsrc = senderSsrc;
        message.mediaSsrc = mediaSsrc;
        return message;
    }
}
