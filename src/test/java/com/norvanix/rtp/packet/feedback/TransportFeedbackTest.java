package com.norvanix.rtp.packet.feedback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpPacket;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.Test;

/**
 * Transport-wide feedback as it goes on the wire and as the socket reads it back to route it.
 */
public class TransportFeedbackTest {

    @Test
    public void feedbackOnReceivedAndLostPacketsCrossesTheWire() {
        // packets 65535, 0 (lost), 1: the second came 70 ms after the first, too late for a small delta
        TransportFeedback sent = TransportFeedback.create(7, 0x11223344L, 3, 65535, new long[]{640, -1, 710});
        ChannelBuffer wire = new RtcpCompound(sent).encode();
        RtcpPacket read = RtcpCompound.decode(wire).getPackets().get(0);

        assertTrue(read instanceof TransportFeedback);
        assertEquals(0x11223344L, ((TransportFeedback) read).getMediaSsrc());
        assertEquals(7, read.getSenderSsrc());
        ChannelBuffer packet = read.encode();
        // The first 12 bytes skipped are the RTCP header, the sender SSRC and the media SSRC.
        byte[] fci = new byte[packet.readableBytes() - 12];
        packet.getBytes(12, fci);
        // The last three zero bytes pad the 17 FCI bytes to 20, a whole number of words.
        assertArrayEquals(new byte[]{
                (byte) 0xFF, (byte) 0xFF, 0, 3,     // base sequence 65535, 3 packets
                0, 0, 10, 3,                        // reference time 640 / 64 = 10, feedback 3
                0x20, 1, 0, 1, 0x40, 1,             // runs: 1 small delta, 1 lost, 1 large delta
                0, 0x01, 0x18,                      // deltas in 250 us: 0, then 70 ms = 280
                0, 0, 0}, fci);
    }
}
