package com.norvanix.rtp.packet.feedback;

import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rtp.packet.RtcpPacket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * RTCP feedback packet (RFC 4585, 6.1):
 *
 <pre>
   |V=2|P|   FMT   |       PT      |          length               |
   |                  SSRC of packet sender                        |
   |                  SSRC of media source                         |
   :            Feedback Control Information (FCI)                 :
 </pre>
 *
 * Built as is, it is a transport layer feedback whose FCI is one source SSRC; the messages of
 * RFC 4585 / 5104 extend it with their own FCI.
 */
public class FeedbackPacket extends RtcpPacket implements RtcpFeedbackMessage {

    protected long senderSsrc;
    protected long mediaSsrc;
    /**
     * FCI of the base form only: the one source SSRC that buildPayload writes.
     */
    private long sourceSsrc;
    /** Size of the packet in bytes when set, 0 to count it from the encoded packet. */
    private long length;

    public FeedbackPacket() {
        super(Type.TRANSPORT_FEEDBACK);
    }

    protected FeedbackPacket(Type type) {
        super(type);
    }

    public long getSenderSsrc() {
        return senderSsrc;
    }

    public void setSenderSsrc(long senderSsrc) {
        // Keeps the low 32 bits as an unsigned value, so an SSRC passed as a negative int is
        // stored correctly: -1 becomes 4294967295.
        this.senderSsrc = senderSsrc & 0xffffffffL;
    }

    public long getMediaSsrc() {
        return mediaSsrc;
    }

    public void setMediaSsrc(long mediaSsrc) {
        this.mediaSsrc = mediaSsrc & 0xffffffffL;
    }

    /**
     * Sets the feedback message type (FMT).
     */
    public void setFeedbackType(long fmt) {
        // FMT is a 5-bit header field and higher bits are dropped: 33 becomes 1.
        this.fmt = (int) (fmt & 0x1f);
    }

    public void setSourceSsrc(long sourceSsrc) {
        this.sourceSsrc = sourceSsrc & 0xffffffffL;
    }

    public void setLength(long length) {
        this.length = length;
    }

    @Override
    public int getSize() {
        // A length set above 0 wins over the size counted from the encoded packet.
        return length > 0 ? (int) length : super.getSize();
    }

    @Override
    public RtcpFeedbackType getType() {
        // The same FMT means different messages by packet type: 1 is NACK in transport feedback
        // but PLI in payload feedback.
        if (type == Type.TRANSPORT_FEEDBACK) {
            switch (fmt) {
                case 1:
                    return RtcpFeedbackType.NACK;
                case 4:
                    return RtcpFeedbackType.TMMBN;
                default:
                    return RtcpFeedbackType.UNKNOWN;
            }
        } else if (type == Type.PAYLOAD_FEEDBACK) {
            switch (fmt) {
                case 1:
                    return RtcpFeedbackType.PLI;
                case 4:
                    return RtcpFeedbackType.FIR;
                case 15:
                    return RtcpFeedbackType.REMB;
                default:
                    return RtcpFeedbackType.UNKNOWN;
            }
        }
        return RtcpFeedbackType.UNKNOWN;
    }

    /**
     * @return the FCI.
     */
    protected ChannelBuffer buildPayload() {
        ChannelBuffer fci = ChannelBuffers.buffer(4);
        // Casting to int keeps the low 32 bits, which is the SSRC as it goes on the wire.
        fci.writeInt((int) sourceSsrc);
        return fci;
    }

    @Override
    protected ChannelBuffer encodeBody() {
        ChannelBuffer fci = buildPayload();
        // The RTCP length counts 32-bit words, so the FCI is rounded up to a multiple of 4. A
        // 5-byte FCI gives 8 + 8 = 16 bytes.
        ChannelBuffer body = ChannelBuffers.buffer(8 + (fci.readableBytes() + 3) / 4 * 4);
        body.writeInt((int) senderSsrc);
        body.writeInt((int) mediaSsrc);
        body.writeBytes(fci, fci.readerIndex(), fci.readableBytes());
        // Zero-fills the padding up to the word boundary; an FCI that is already aligned adds
        // nothing.
        body.writeZero(body.writableBytes());
        return body;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + getType() + ", senderSsrc=" + senderSsrc
                + ", mediaSsrc=" + mediaSsrc + "}";
    }
}
