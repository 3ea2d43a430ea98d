package com.norvanix.media.frame.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.frame.video.nal.NalUnit;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.rtp.packet.RtpPacket;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * H.264 from a WebRTC publisher (packetization-mode 1) into access units: a frame fragmented in
 * FU-A packets, and frames sent as one STAP-A packet that aggregates a slice, each come out as
 * soon as their last packet is in.
 */
public class H264DepacketizerTest {

    private final H264Depacketizer depacketizer = new H264Depacketizer(new VideoCodec(), new MockMediaClient("h264"));
    private int seq = 100;

    /** A P slice NAL unit: header, first_mb_in_slice 0 and slice_type 0, then filler. */
    private static byte[] slice(int size) {
        byte[] nal = new byte[size];
        Arrays.fill(nal, (byte) 0x55);
        nal[0] = 0x41;
        nal[1] = (byte) 0xE0;
        return nal;
    }

    private void send(byte[] payload, long ts, boolean marker) {
        RtpPacket packet = new RtpPacket();
        packet.setPayloadType(102);
        packet.setSequenceNumber(seq++);
        packet.setTimestamp(ts);
        packet.setMarker(marker);
        packet.setPayload(payload);
        depacketizer.addPacket(packet);
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** STAP-A of the given NAL units. */
    private static byte[] stapA(byte[]... nals) {
        int size = 1;
        for (byte[] nal : nals) {
            size += 2 + nal.length;
        }
        byte[] stap = new byte[size];
        stap[0] = 0x18;
        int pos = 1;
        for (byte[] nal : nals) {
            stap[pos] = (byte) (nal.length >> 8);
            stap[pos + 1] = (byte) nal.length;
            System.arraycopy(nal, 0, stap, pos + 2, nal.length);
            pos += 2 + nal.length;
        }
        return stap;
    }

    @Test
    public void fragmentedAndAggregatedFramesComeOutWhole() {
        // key frame: SPS and PPS aggregated, then the IDR slice in three FU-A fragments, S bit on
        // the first, E bit and the marker on the last
        send(stapA(hex("6742c00dd90141fb011000000300100000030320f142a480"), hex("68cb83cb20")), 3000, true);
        byte[] idr = slice(2500);
        idr[0] = 0x65;
        idr[1] = (byte) 0x88;
        for (int off = 1; off < idr.length; off += 1000) {
            int len = Math.min(1000, idr.length - off);
            byte[] fu = new byte[2 + len];
            fu[0] = 0x7C;
            fu[1] = (byte) ((off == 1 ? 0x80 : 0) | (off + len == idr.length ? 0x40 : 0) | 5);
            System.arraycopy(idr, off, fu, 2, len);
            assertNull(depacketizer.nextFrame());
            send(fu, 3000, off + len == idr.length);
        }
        AbstractDepacketizer key = depacketizer.nextFrame();
        assertNotNull(key);
        assertEquals(FrameType.videoFrameKey, key.getHeader());
        List<NalUnit> nals = ((H264AccessUnit) key).getNalUnits();
        assertEquals(idr.length, nals.get(nals.size() - 1).getSize());

        // a frame sent as one STAP-A that aggregates an SEI and a slice ends with that packet
        for (int f = 2; f <= 3; f++) {
            send(stapA(new byte[] {0x06, 0x05, 0x01, 0x00, (byte) 0x80}, slice(300)), 3000 * f, true);
            AbstractDepacketizer frame = depacketizer.nextFrame();
            assertNotNull("frame " + f, frame);
            nals = ((H264AccessUnit) frame).getNalUnits();
            assertEquals(300, nals.get(nals.size() - 1).getSize());
        }
    }

    /** A key frame of SPS and PPS alone, before any config is known, is held back, not a crash. */
    @Test
    public void configOnlyKeyFrameBeforeConfigIsHeldBack() {
        send(stapA(hex("6742c00dd90141fb011000000300100000030320f142a480"), hex("68cb83cb20")), 3000, true);
        byte[] idr = slice(300);
        idr[0] = 0x65;
        idr[1] = (byte) 0x88;
        send(stapA(hex("6742c00dd90141fb011000000300100000030320f142a480"), hex("68cb83cb20"), idr), 6000, true);
        assertNull(depacketizer.nextFrame());
        assertEquals(FrameType.videoFrameKey, depacketizer.nextFrame().getHeader());
    }

    /**
     * A key frame carries the size of its SPS where the stream's statistics, resolution and
     * recorder read a frame's size: width as payload type, height as clock rate.
     */
    @Test
    public void keyFrameCarriesItsSize() {
        byte[] idr = slice(300);
        idr[0] = 0x65;
        idr[1] = (byte) 0x88;
        send(stapA(hex("6742c00dd90141fb011000000300100000030320f142a480"), hex("68cb83cb20"), idr), 3000, true);
        AbstractDepacketizer key = depacketizer.nextFrame();
        assertEquals(320, key.getPayloadType());
        assertEquals(240, key.getClockRate());
    }
}
