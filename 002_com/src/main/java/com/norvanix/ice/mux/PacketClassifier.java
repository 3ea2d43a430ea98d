package com.norvanix.ice.mux;

import com.norvanix.rtp.packet.RtcpPacket;

import org.jboss.netty.buffer.ChannelBuffer;

public class PacketClassifier {
    /**
     * Fixed STUN cookie bytes expected at offsets 4..7.
     */
    private final static byte[] MAGIC_COOKIE = new byte[]{0x21, 0x12, (byte) 0xa4, 0x42};

    /**
     * Uses the first byte only: 20..63 means DTLS. Checked after STUN in MuxDecoder.classify, so
     * STUN with a first byte in range is still caught earlier.
     */
    public static boolean isDtls(ChannelBuffer buf) {
        byte b = buf.getByte(0);
        if (b > 19 && b < 64) {
            return true;
        }
        return false;
    }

    /**
     * Byte 1 is the packet type; anything RtcpPacket.Type knows counts as RTCP, otherwise classify
     * treats the packet as RTP.
     */
    public static boolean isRtcp(ChannelBuffer buf) {
        if (RtcpPacket.Type.fromType(buf.getByte(1)) != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks if packet is a stun packet
     *
     * @return true if stun packet, else false
     */
    public static boolean isStun(ChannelBuffer buf) {
        // Absolute getByte reads leave the reader index untouched, so the buffer can still be
        // decoded afterwards.
        boolean isStun = false;
        // A message has at least 20 bytes.
        if (buf.readableBytes() >= 20) {
            // If the magic cookie matches, its almost certainly STUN.
            if (buf.getByte(4) == MAGIC_COOKIE[0]
                    && buf.getByte(5) == MAGIC_COOKIE[1]
                    && buf.getByte(6) == MAGIC_COOKIE[2]
                    && buf.getByte(7) == MAGIC_COOKIE[3]) {
                isStun = true;
            } else {
                // Otherwise the two leading bits must be zero and the length field
                // plus the 20-byte header must match the readable length.
                boolean b1 = (buf.getByte(0) & 0xc0) == 0;
                // Example: length field 0x0008 means 28 bytes in all.
                int len = ((buf.getByte(2) & 0xff) << 8) + (buf.getByte(3) & 0xff) + 20;
                boolean b2 = buf.readableBytes() == len;
                isStun = b1 && b2;
            }
        }

        return isStun;
    }
}
