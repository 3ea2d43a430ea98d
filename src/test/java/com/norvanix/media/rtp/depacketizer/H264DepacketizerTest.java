package com.norvanix.media.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.codec.video.VideoCodec;

import gov.nist.jrtp.RtpPacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The older plug-in generation's H.264 depacketizer (003) as a library: RTP packets of a stream in,
 * frames out as length-prefixed NAL units, a frame rebuilt from its FU-A fragments.
 */
public class H264DepacketizerTest {

    @Test
    public void fragmentsOfAFrameComeOutAsOneNalUnit() {
        RTPDePacketizerRFC3984H264 depacketizer = new RTPDePacketizerRFC3984H264();
        RTPData data = new RTPData(new VideoCodec());
        List<H264Packet> frames = new ArrayList<>();
        // an IDR slice (0x65) in three FU-A fragments: indicator 0x7C, headers start 0x85, 0x05, end 0x45
        byte[][] payloads = {{0x7C, (byte) 0x85, 1, 2}, {0x7C, 0x05, 3, 4}, {0x7C, 0x45, 5}, {0x41, 6}, {0x41, 7}, {0x41, 8}};
        long[] timestamps = {3000, 3000, 3000, 6000, 9000, 12000};
        for (int i = 0; i < payloads.length; i++) {
            RtpPacket packet = new RtpPacket();
            packet.setSN(100 + i);
            packet.setTS(timestamps[i]);
            // The marker is set only on the last fragment, the packet that ends the IDR frame.
            packet.setM(i == 2 ? 1 : 0);
            packet.setPayload(payloads[i], payloads[i].length);
            H264Packet frame = depacketizer.handleRTPPacket(data, packet);
            if (frame != null) {
                frames.add(frame);
            }
        }

        // Four frames are sent; by the last packet only the first two have been returned.
        assertEquals(2, frames.size());
        // The NAL header is rebuilt as (0x7C & 0xE0) | (0x85 & 0x1F) = 0x65; with its 5 payload
        // bytes the length is 6.
        assertArrayEquals(new byte[]{0, 0, 0, 6, 0x65, 1, 2, 3, 4, 5}, frames.get(0).getBytes());
        assertArrayEquals(new byte[]{0, 0, 0, 2, 0x41, 6}, frames.get(1).getBytes());
    }

    @Test
    public void aFrameCompleteBeforeASequenceGapStillComesOut() {
        RTPDePacketizerRFC3984H264 depacketizer = new RTPDePacketizerRFC3984H264();
        RTPData data = new RTPData(new VideoCodec());
        List<H264Packet> frames = new ArrayList<>();
        // an IDR frame, then a frame whose second packet (102) is lost
        byte[][] payloads = {{0x65, 1}, {0x41, 2}, {0x41, 3}, {0x41, 4}, {0x41, 5}};
        // Packet 102 is missing, so the frame at 6000 is incomplete.
        int[] sequenceNumbers = {100, 101, 103, 104, 105};
        long[] timestamps = {3000, 6000, 6000, 9000, 12000};
        for (int i = 0; i < payloads.length; i++) {
            RtpPacket packet = new RtpPacket();
            packet.setSN(sequenceNumbers[i]);
            packet.setTS(timestamps[i]);
            packet.setPayload(payloads[i], payloads[i].length);
            H264Packet frame = depacketizer.handleRTPPacket(data, packet);
            if (frame != null) {
                frames.add(frame);
            }
        }

        // Only the IDR frame, complete before the gap, comes out; no later frame is returned here.
        assertEquals(1, frames.size());
        assertArrayEquals(new byte[]{0, 0, 0, 2, 0x65, 1}, frames.get(0).getBytes());
    }

    @Test
    public void anIntraSliceAfterAnAccessUnitDelimiterIsAKeyFrame() {
        // AUD (0x09) with a start code and a non-IDR slice (0x41): first_mb_in_slice 0, slice_type 7 (I)
        byte[] aud = {0x09, 0x10, 0, 0, 0, 1, 0x41, (byte) 0x88, (byte) 0x84, 0, 0x20};

        // 0x88 reads as bit 1 (first_mb_in_slice 0), then 0001000 (slice_type 7).
        assertTrue(new H264Packet().decodeAud(aud, 3, aud.length - 3).isKeyFrame);
    }
}
