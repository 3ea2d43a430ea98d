package com.norvanix.media.frame.timing;

import static org.junit.Assert.assertEquals;

import com.norvanix.rtp.packet.RtpPacket;

import org.junit.Test;

/**
 * A frame out of the jitter buffer is timed by the sync time its packets carry (ms on the session's
 * clock), which the decoder and the transcoders after it pass on to RTMP; a frame moved in time and
 * renumbered, as the injectors do, hands its time back to its packets.
 */
public class FrameTimingTest {

    @Test
    public void frameCarriesTheSyncTimeOfItsPackets() {
        RtpPacket packet = new RtpPacket();
        packet.setSsrc(0x1234);
        packet.setSequenceNumber(7);
        packet.setTimestamp(90000);
        packet.setSyncTime(5000);
        packet.setMarker(true);
        packet.setPayload(new byte[]{1, 2, 3});
        Frame frame = new Frame();
        frame.insertPacket(packet, 0);
        assertEquals(5000, frame.getSeqNumber());

        frame.setSeqNumber(6000);
        frame.computeOffset(100);
        RtpPacket moved = frame.getPackets().iterator().next();
        assertEquals(6000, moved.getSyncTime());
        assertEquals(0x1234, moved.getSsrc());
    }
}
