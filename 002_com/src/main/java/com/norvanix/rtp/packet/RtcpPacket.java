package com.norvanix.rtp.packet;

import com.norvanix.rtp.packet.feedback.TransportFeedback;
import com.norvanix.protocol.rtcp.RtcpReportPacket;
import com.norvanix.rtcp.feedback.FeedbackMessage;
import com.norvanix.rtcp.feedback.PayloadFeedbackMessage;
import com.norvanix.rtcp.payload.FullIntraFrameRequestMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * RTCP packet (RFC 3550). Every packet starts with the common header:
 *
 <pre>
    0                   1                   2                   3
    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
   |V=2|P|  count  |      PT       |             length            |
   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 </pre>
 *
 * The count field holds the report count, the SDES/BYE source count or the feedback message type
 * (FMT); the length is the packet size in 32-bit words minus one.
 */
public abstract class RtcpPacket implements RtcpFeedback {

    /**
     * The common header is always 4 bytes; the length field counts the words after it.
     */
    public static final int HEADER_SIZE = 4;

    public enum Version {
        /**
         * 0x80 puts version 2 in the top two bits of the first byte.
         */
        V2(0x80);

        private final int value;

        Version(int value) {
            this.value = value;
        }

        /**
         * @return the version bits in place in the first header byte.
         */
        public int getValue() {
            return value;
        }
    }

    public enum Type {
        FULL_INTRA_FRAME_REQUEST(192),
        SENDER_REPORT(200),
        RECEIVER_REPORT(201),
        SOURCE_DESCRIPTION(202),
        BYE(203),
        APPLICATION(204),
        TRANSPORT_FEEDBACK(205),
        PAYLOAD_FEEDBACK(206),
        EXTENDED_REPORT(207);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @param type the packet type byte (the second byte of the packet)
         * @return the packet type, or null when the byte is no RTCP packet type.
         */
        public static Type find(int type) {
            // Masked so that a sign-extended byte still matches; for example, -56 finds
            // SENDER_REPORT (200).
            int pt = type & 0xff;
            for (Type t : values()) {
                if (t.value == pt) {
                    return t;
                }
            }
            return null;
        }

        public static Type fromType(int type) {
            return find(type);
        }
    }

    protected Version version = Version.V2;
    protected boolean padding;
    protected int fmt;
    protected Type type;

    protected RtcpPacket(Type type) {
        this.type = type;
    }

    public Type getPacketType() {
        return type;
    }

    /**
     * @return SSRC of the source that sent the packet.
     */
    public abstract long getSenderSsrc();

    /**
     * @return the packet as on the wire.
     */
    public ChannelBuffer getBuffer() {
        return encode();
    }

    public void setFmt(byte fmt) {
        // Only 5 bits fit in the count field, so 33 becomes 1.
        this.fmt = fmt & 0x1f;
    }

    /**
     * @return the value of the 5-bit count field of the header.
     */
    protected int getCount() {
        return fmt;
    }

    /**
     * @return the packet body: everything after the first 4 bytes, a multiple of 4 bytes long.
     * Packets that override {@link #encode(int, int)} do not use it.
     */
    protected ChannelBuffer encodeBody() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is encoded by encode(int, int)");
    }

    @Override
    public ChannelBuffer encode() {
        return encode(0, 0);
    }

    /**
     * Encodes the packet into a buffer that keeps {@code payloadOffset} free bytes before the packet
     * and {@code payloadLength} free bytes after it (room for transport headers and the SRTCP
     * trailer). The readable bytes of the result are the packet.
     */
    public ChannelBuffer encode(int payloadOffset, int payloadLength) {
        ChannelBuffer body = encodeBody();
        // encodeBody must return a whole number of words, or the length field below is rounded
        // down.
        int size = HEADER_SIZE + body.readableBytes();
        ChannelBuffer buffer = ChannelBuffers.buffer(payloadOffset + size + payloadLength);
        // Both indexes start after the reserved room, so the readable bytes are exactly the
        // packet.
        buffer.writerIndex(payloadOffset);
        buffer.readerIndex(payloadOffset);
        // The first byte is the version bits plus the count; this method never sets the padding
        // bit.
        buffer.writeByte(version.getValue() | (getCount() & 0x1f));
        buffer.writeByte(type.getValue());
        // The length is counted in words minus one, so a 28-byte packet writes 6.
        buffer.writeShort(size / 4 - 1);
        buffer.writeBytes(body);
        return buffer;
    }

    @Override
    public int getSize() {
        // The packet is encoded in full to measure it, so each call builds a new buffer.
        return encode().readableBytes();
    }

    public int getLength() {
        return getSize();
    }

    public static RtcpPacket parse(ChannelBuffer buffer) {
        return decode(buffer);
    }

    /**
     * Decodes one RTCP packet from the reader index of {@code buffer} and moves the reader index past
     * it, so that a compound packet is read by calling this until the buffer is empty.
     *
     * @throws IllegalArgumentException when the bytes hold no valid RTCP packet; the reader index is
     *                                  then at the end of the buffer.
     */
    public static RtcpPacket decode(ChannelBuffer buffer) {
        if (buffer.readableBytes() < HEADER_SIZE) {
            // Skipping the rest keeps a caller that reads until the buffer is empty from looping
            // on bytes it cannot read.
            buffer.skipBytes(buffer.readableBytes());
            throw new IllegalArgumentException("RTCP packet shorter than its header");
        }
        int b0 = buffer.readUnsignedByte();
        int pt = buffer.readUnsignedByte();
        // This is the body length in bytes after the header: the field value times 4.
        int length = buffer.readUnsignedShort() * 4;
        // A length past the end would make readSlice fail, so it is rejected here along with a
        // wrong version.
        if ((b0 & 0xc0) != Version.V2.getValue() || length > buffer.readableBytes()) {
            buffer.skipBytes(buffer.readableBytes());
            throw new IllegalArgumentException("Invalid RTCP packet, first byte " + b0 + " length " + length);
        }
        boolean padding = (b0 & 0x20) != 0;
        int count = b0 & 0x1f;
        ChannelBuffer body = buffer.readSlice(length);
        // The last body byte of a padded packet is the padding count. For example, a length of 12
        // with a last byte of 3 leaves 9 bytes. A count larger than the body is ignored and the
        // body kept whole.
        if (padding && length > 0) {
            int pad = body.getUnsignedByte(length - 1);
            if (pad <= length) {
                body = body.slice(0, length - pad);
            }
        }
        RtcpPacket packet = null;
        Type type = Type.find(pt);
        try {
            if (type == Type.SENDER_REPORT) {
                packet = RtcpSenderReport2.decode(body, count);
            } else if (type == Type.RECEIVER_REPORT) {
                packet = RtcpReceiverReport.decode(body, count);
            } else if (type == Type.SOURCE_DESCRIPTION) {
                packet = RtcpSdes.decode(body, count);
            } else if (type == Type.BYE) {
                packet = RtcpBye.decode(body, count);
            } else if (type == Type.TRANSPORT_FEEDBACK && count == TransportFeedback.FMT) {
                packet = TransportFeedback.decode(body);
            } else if (type == Type.TRANSPORT_FEEDBACK) {
                packet = FeedbackMessage.parse(body, padding, (byte) count, body.readableBytes());
            } else if (type == Type.PAYLOAD_FEEDBACK) {
                packet = PayloadFeedbackMessage.parse(body, padding, (byte) count, body.readableBytes());
            } else if (type == Type.EXTENDED_REPORT) {
                packet = RtcpReportPacket.decode(body);
            } else if (type == Type.FULL_INTRA_FRAME_REQUEST) {
                packet = FullIntraFrameRequestMessage.parse(body, padding, (byte) count, body.readableBytes());
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            // unknown feedback message type or a truncated body: kept as raw bytes below
            packet = null;
        }
        if (packet == null) {
            // Rewinds so that the raw packet keeps the whole body, including bytes a failed parser
            // already read.
            body.readerIndex(0);
            packet = new RawPacket(pt, count, body);
        }
        // The padding flag is kept for every packet, decoded or raw.
        packet.padding = padding;
        return packet;
    }

    /**
     * A packet of a type that is not read further (APP, XR, unknown feedback): kept as its bytes.
     */
    public static class RawPacket extends RtcpPacket {
        private final int packetType;
        private final byte[] body;

        RawPacket(int packetType, int count, ChannelBuffer data) {
            // Type is null for a packet type byte not in Type; packetType keeps the byte for
            // encoding.
            super(Type.find(packetType));
            this.packetType = packetType;
            this.fmt = count;
            // Rounded down to whole words so that the length field stays exact; the trailing bytes
            // of a body trimmed of padding are dropped.
            this.body = new byte[data.readableBytes() / 4 * 4];
            data.readBytes(body);
        }

        @Override
        public ChannelBuffer encode(int payloadOffset, int payloadLength) {
            // Written directly so that the packet type byte as received goes out, even when Type
            // is null.
            ChannelBuffer buffer = ChannelBuffers.buffer(payloadOffset + HEADER_SIZE + body.length + payloadLength);
            buffer.writerIndex(payloadOffset);
            buffer.readerIndex(payloadOffset);
            buffer.writeByte(version.getValue() | (fmt & 0x1f));
            buffer.writeByte(packetType);
            // body.length excludes the header, so words without the minus one are right: 8 body
            // bytes write 2, meaning 12 bytes in all.
            buffer.writeShort(body.length / 4);
            buffer.writeBytes(body);
            return buffer;
        }

        @Override
        protected ChannelBuffer encodeBody() {
            return ChannelBuffers.wrappedBuffer(body);
        }

        /**
         * @return the first word of the body, which is the sender SSRC in APP, XR and feedback packets.
         */
        @Override
        public long getSenderSsrc() {
            return body.length >= 4 ? ChannelBuffers.wrappedBuffer(body).getUnsignedInt(0) : 0;
        }

        @Override
        public String toString() {
            return "RtcpPacket{pt=" + packetType + ", count=" + fmt + ", length=" + body.length + "}";
        }
    }
}
