package com.norvanix.media.frame.timing;

import static org.junit.Assert.assertEquals;

import com.norvanix.media.jitter.JitterBuffer;
import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.rtp.packet.RtpPacket;

import org.junit.Test;

/**
 * A frame of RTP packets takes its sync time (ms) from its packets, as the session's synchronizer
 * stamps them on the way out of the receive buffer: it follows the RTP timestamp at the 90 kHz
 * clock, whatever the SSRC.
 */
public class FrameSyncTimeTest {

    @Test
    public void frameSyncTimeFollowsRtpTimestamp() {
        SessionSynchronizer sync = new SessionSynchronizer(new MockMediaClient("sync"), null);
        JitterBuffer buffer = new JitterBuffer(sync, 10, 5, "VIDEO-1");
        for (int i = 0; i < 2; i++) {
            RtpPacket packet = RtpPacket.create(0xCAFEL);
            packet.setSequenceNumber(10 + i);
            packet.setTimestamp(90000 + 9000 * i);
            packet.setMarker(true);
            packet.setFrameStart(true);
            packet.setPayload(new byte[100]);
            buffer.offer(packet);
        }
        sync.forceSynchronization();
        Frame first = new Frame();
        first.insertPacket(buffer.poll(), 0);
        Frame second = new Frame();
        second.insertPacket(buffer.poll(), 0);
        // 9000 ticks at 90 kHz are 100 ms
        assertEquals(100, second.getSeqNumber() - first.getSeqNumber());
        assertEquals(sync.getComponent("VIDEO-1").convertTimestamp(90000), first.getSeqNumber());
    }
}
