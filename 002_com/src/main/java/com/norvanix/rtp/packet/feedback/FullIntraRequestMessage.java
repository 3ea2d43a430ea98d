package com.norvanix.rtp.packet.feedback;

import com.norvanix.rtcp.feedback.PayloadFeedbackMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Full intra request (RFC 5104, 4.3.1): payload specific feedback with FMT 4. The media SSRC is 0;
 * the FCI names the source that is asked for a key frame and a request sequence number:
 *
 <pre>
   |                              SSRC                             |
   | Seq nr.       |    Reserved                                   |
 </pre>
 */
public class FullIntraRequestMessage extends PayloadFeedbackMessage {

    private long targetSsrc;
    private int sequenceNumber;

    public FullIntraRequestMessage(long senderSsrc, int sequenceNumber) {
        // FMT 4 is what getType maps to FIR for payload feedback.
        fmt = 4;
        setSenderSsrc(senderSsrc);
        // The sequence number is one byte on the wire, so 257 wraps to 1.
        this.sequenceNumber = sequenceNumber & 0xff;
    }

    /**
     * Reads the FCI; of several entries the last one is kept.
     */
    public FullIntraRequestMessage(ChannelBuffer fci) {
        fmt = 4;
        // Each entry is 8 bytes. A trailing partial entry is ignored, and an empty FCI leaves the
        // target SSRC and sequence number at 0.
        while (fci.readableBytes() >= 8) {
            targetSsrc = fci.readUnsignedInt();
            sequenceNumber = fci.readUnsignedByte();
            fci.skipBytes(3);
        }
    }

    public void setTargetSsrc(long targetSsrc) {
        this.targetSsrc = targetSsrc & 0xffffffffL;
    }

    @Override
    protected ChannelBuffer buildPayload() {
        ChannelBuffer fci = ChannelBuffers.buffer(8);
        fci.writeInt((int) targetSsrc);
        fci.writeByte(sequenceNumber);
        // Fills the three reserved bytes with zeros.
        fci.writeMedium(0);
        return fci;
    }
}
