package com.norvanix.rtp.packet.feedback;

import com.norvanix.rtp.packet.RtcpPacket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Transport-wide congestion control feedback (RTPFB, FMT 15): the arrival times of the packets of
 * all the sender's streams, numbered by the transport-wide sequence number extension. The feedback
 * control information is kept as received, so that the packet goes on to the media sender as it
 * came.
 */
public class TransportFeedback extends RtcpPacket {

    public static final int FMT = 15;

    private long senderSsrc;
    private long mediaSsrc;
    private byte[] fci;

    /**
     * Private because only decode and create make instances, and both fill every field.
     */
    private TransportFeedback() {
        super(Type.TRANSPORT_FEEDBACK);
        this.fmt = FMT;
    }

    /**
     * @param body the packet after its 4-byte header: sender SSRC, media SSRC and the FCI.
     */
    public static TransportFeedback decode(ChannelBuffer body) {
        TransportFeedback feedback = new TransportFeedback();
        feedback.senderSsrc = body.readUnsignedInt();
        feedback.mediaSsrc = body.readUnsignedInt();
        // The FCI is cut to whole 32-bit words. With 13 bytes left, 12 are kept and 1 stays unread
        // in the body.
        feedback.fci = new byte[body.readableBytes() / 4 * 4];
        body.readBytes(feedback.fci);
        return feedback;
    }

    /**
     * Builds the feedback on the packets numbered {@code baseSequence} on: the FCI of
     * draft-holmer-rmcat-transport-wide-cc-extensions-01, 3.1, with run length chunks only.
     *
     * @param arrivalMs arrival time in milliseconds of each packet in sequence order, or a negative
     *                  value for a packet that did not come; the first one came.
     */
    public static TransportFeedback create(long senderSsrc, long mediaSsrc, int feedbackCount, int baseSequence,
                                           long[] arrivalMs) {
        // Reference time in multiples of 64 ms; the receive deltas count in 250 microseconds.
        long referenceTime = arrivalMs[0] / 64;
        // Previous arrival in 250 us units, starting at the reference time. For a first arrival at
        // 1000 ms: reference 15, previous 3840 (960 ms), and the first delta is 160 (40 ms).
        long previous = referenceTime * 64 * 4;
        int[] symbols = new int[arrivalMs.length];
        ChannelBuffer deltas = ChannelBuffers.dynamicBuffer();
        for (int i = 0; i < arrivalMs.length; i++) {
            // A missing packet keeps symbol 0 ("not received") and writes no delta.
            if (arrivalMs[i] < 0) {
                continue;
            }
            long delta = arrivalMs[i] * 4 - previous;
            previous = arrivalMs[i] * 4;
            // Deltas from 0 to 255 (up to 63.75 ms) use symbol 1 and one byte. Any other delta
            // uses symbol 2 and a signed 16-bit value, clamped to -32768..32767.
            if (delta >= 0 && delta <= 0xFF) {
                symbols[i] = 1;
                deltas.writeByte((int) delta);
            } else {
                symbols[i] = 2;
                deltas.writeShort((int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, delta)));
            }
        }
        ChannelBuffer fci = ChannelBuffers.dynamicBuffer();
        // writeShort keeps the low 16 bits, so the base sequence wraps at 65536.
        fci.writeShort(baseSequence);
        // The status count includes the packets that did not come.
        fci.writeShort(arrivalMs.length);
        // The reference time field is 24 bits; the feedback count is 8 bits.
        fci.writeMedium((int) referenceTime);
        fci.writeByte(feedbackCount);
        // Run length chunk: T = 0, the 2-bit status symbol, a 13-bit run length.
        for (int start = 0; start < symbols.length; ) {
            int end = start;
            // The run length field is 13 bits, so a run stops at 0x1FFF (8191) and a longer one
            // continues in the next chunk.
            while (end < symbols.length && symbols[end] == symbols[start] && end - start < 0x1FFF) {
                end++;
            }
            // Bit 15 (T) is 0 and the symbol sits in bits 14-13. Five received small-delta packets
            // give 0x2005.
            fci.writeShort((symbols[start] << 13) | (end - start));
            start = end;
        }
        fci.writeBytes(deltas);
        // Pads the FCI to a 32-bit boundary because the RTCP length counts words.
        while (fci.readableBytes() % 4 != 0) {
            fci.writeByte(0);
        }
        TransportFeedback feedback = new TransportFeedback();
        feedback.senderSsrc = senderSsrc;
        feedback.mediaSsrc = mediaSsrc;
        feedback.fci = new byte[fci.readableBytes()];
        fci.readBytes(feedback.fci);
        return feedback;
    }

    @Override
    protected ChannelBuffer encodeBody() {
        // fci is always a whole number of words, from decode or create, so the body needs no
        // padding.
        ChannelBuffer body = ChannelBuffers.buffer(8 + fci.length);
        body.writeInt((int) senderSsrc);
        body.writeInt((int) mediaSsrc);
        body.writeBytes(fci);
        return body;
    }

    @Override
    public long getSenderSsrc() {
        return senderSsrc;
    }

    public long getMediaSsrc() {
        return mediaSsrc;
    }

    @Override
    public String toString() {
        return "TransportFeedback{senderSsrc=" + senderSsrc + ", mediaSsrc=" + mediaSsrc + ", fci=" + fci.length + "}";
    }
}
