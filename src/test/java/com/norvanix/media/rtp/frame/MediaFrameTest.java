package com.norvanix.media.rtp.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.rtp.packet.RtpPacket;

import org.junit.Test;

/**
 * The rules the frame consumers rest on: decoders get the codec configuration in front of key
 * frames only, and senders number a frame's packets on from the last sequence number.
 */
public class MediaFrameTest {

    @Test
    public void configGoesOnlyInFrontOfKeyFrames() {
        byte[] config = {0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x68};
        byte[] data = {0, 0, 0, 1, 0x65, 0x11};
        MediaFrame key = new MediaFrame(data, 10, 10, FrameType.videoFrameKey);
        key.setConfig(config);
        MediaFrame delta = new MediaFrame(data, 20, 20, FrameType.videoFrameDelta);
        delta.setConfig(config);

        // Only the key frame gets the config in front, and only when asked with true.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x68, 0, 0, 0, 1, 0x65, 0x11}, key.getData(true));
        assertArrayEquals(data, key.getData(false));
        assertArrayEquals(data, delta.getData(true));
    }

    @Test
    public void packetsAreNumberedAcrossTheSixteenBitWrap() {
        MediaFrame frame = new MediaFrame();
        RtpPacket first = new RtpPacket();
        RtpPacket second = new RtpPacket();
        frame.addPacket(first);
        frame.addPacket(second);

        // The packets get 65535 and then 0 across the wrap; the returned next number is checked
        // under a 16-bit mask, so it may exceed 0xffff.
        int next = frame.assignSequenceNumbers(65535);

        assertEquals(65535, first.getSequenceNumber());
        assertEquals(0, second.getSequenceNumber());
        assertEquals(1, next & 0xffff);
    }
}
