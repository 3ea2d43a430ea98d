/*
 * Checks the H.264 access unit helpers on one small key frame (SPS, PPS, IDR) and two slices. It
 * covers Annex B and length-prefixed conversion in both directions, frame type detection, FLV
 * payloads, SPS parsing and rewriting, and sprop parameter sets. Most checks convert and convert
 * back, then compare bytes or parsed fields.
 */
package com.norvanix.media.frame.video.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.nal.NalParseException;
import com.norvanix.media.frame.video.nal.NalUnit;
import com.norvanix.media.frame.video.nal.NalUnitType;
import com.norvanix.media.rtp.depacketizer.h264.nal.avc.AvcProfile;

import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

/**
 * H.264 access units as the depacketizers, writers and the RTMP side convert them.
 */
public class NalUtilsTest {

    /** Baseline SPS, level 3.0, 640x480 */
    private static final byte[] SPS = {103, 66, -64, 30, -38, 2, -128, -10, 64};
    private static final byte[] PPS = {104, -50, 60, -128};
    private static final byte[] IDR = {101, -120, -124, 0, 51};
    /** non-IDR slices: first_mb_in_slice 0, slice_type 0 (P) and 1 (B) */
    private static final byte[] P_SLICE = {65, -64};
    private static final byte[] B_SLICE = {1, -88};

    /**
     * Wraps a clone, so nothing done to the buffer can alter the shared constant arrays that other
     * tests reuse.
     */
    private static NalUnit nal(byte[] bytes) {
        return new NalUnit(ChannelBuffers.wrappedBuffer(bytes.clone()));
    }

    /**
     * Copies from the reader index with an absolute get, which leaves the buffer's read position
     * where it was.
     */
    private static byte[] bytes(NalUnit unit) {
        byte[] b = new byte[unit.getSize()];
        unit.getBuffer().getBytes(unit.getBuffer().readerIndex(), b);
        return b;
    }

    private static List<NalUnit> keyFrame() {
        return Arrays.asList(nal(SPS), nal(PPS), nal(IDR));
    }

    @Test
    public void annexBRoundTrip() {
        // toAnnexB joins the units with start codes and splitAnnexB cuts at them, so each unit
        // must come back byte for byte and in order.
        List<NalUnit> units = NalUtils.splitAnnexB(NalUtils.toAnnexB(keyFrame()));
        assertEquals(3, units.size());
        assertArrayEquals(SPS, bytes(units.get(0)));
        assertArrayEquals(PPS, bytes(units.get(1)));
        assertArrayEquals(IDR, bytes(units.get(2)));
        // 3-byte start codes, and bytes before the first start code make a unit of their own
        byte[] stream = {101, 1, 0, 0, 1, 65, -64, 0, 0, 1, 1, -88};
        // Two bytes come before the first start code, then a P slice and a B slice follow 3-byte
        // start codes, giving three units with the B slice last.
        List<NalUnit> split = NalUtils.splitAnnexB(stream);
        assertEquals(3, split.size());
        assertArrayEquals(B_SLICE, bytes(split.get(2)));
    }

    @Test
    public void lengthPrefixedRoundTrip() throws NalParseException {
        byte[] avcc = NalUtils.toLengthPrefixed(keyFrame());
        // Each unit gets a 4-byte length prefix: 9 + 4 + 5 = 18 bytes of units plus 12 bytes of
        // prefixes is 30.
        assertEquals(SPS.length + PPS.length + IDR.length + 12, avcc.length);
        List<NalUnit> units = NalUtils.parseNalUnits(ChannelBuffers.wrappedBuffer(avcc), 4);
        assertEquals(NalUnitType.SPS, units.get(0).getType());
        assertArrayEquals(IDR, bytes(units.get(2)));
    }

    @Test(expected = NalParseException.class)
    public void truncatedLengthPrefixedFails() throws NalParseException {
        byte[] avcc = NalUtils.toLengthPrefixed(keyFrame());
        // Dropping the final byte leaves the IDR one byte short of its declared length, and
        // parsing must fail rather than return a short unit.
        NalUtils.parseNalUnits(ChannelBuffers.wrappedBuffer(avcc, 0, avcc.length - 1), 4);
    }

    @Test
    public void frameType() {
        // The list with SPS, PPS and IDR is a key frame, a P slice alone is a delta frame, and
        // adding a B slice makes a B delta frame.
        assertEquals(FrameType.videoFrameKey, NalUtils.determineFrameType(keyFrame()));
        assertEquals(FrameType.videoFrameDelta, NalUtils.determineFrameType(Arrays.asList(nal(P_SLICE))));
        assertEquals(FrameType.videoFrameDeltaB, NalUtils.determineFrameType(Arrays.asList(nal(P_SLICE), nal(B_SLICE))));
    }

    @Test
    public void flvPayloadsOfKeyFrame() {
        List<byte[]> payloads = NalUtils.packetize(keyFrame(), FrameType.videoFrameKey, 0);
        assertEquals(2, payloads.size());
        byte[] header = payloads.get(0);
        // key frame, AVC, sequence header, then the AVCDecoderConfigurationRecord
        assertArrayEquals(new byte[]{0x17, 0, 0, 0, 0, 1, 66, -64, 30, -1, -31}, Arrays.copyOf(header, 11));
        byte[] frame = payloads.get(1);
        // the parameter sets went into the header, so only the IDR slice follows, length prefixed
        assertEquals(5 + 4 + IDR.length, frame.length);
        assertEquals(0x17, frame[0]);
        assertEquals(1, frame[1]);
        List<byte[]> delta = NalUtils.packetize(Arrays.asList(nal(P_SLICE)), FrameType.videoFrameDelta, 0);
        assertEquals(1, delta.size());
        // A delta frame has no sequence header, so only one payload comes out, and its first byte
        // is 0x27 where the key frame's is 0x17.
        assertEquals(0x27, delta.get(0)[0]);
    }

    @Test
    public void spsProfile() {
        AvcProfile profile = AvcConfigUtils.parseProfile(SPS);
        assertEquals(66, profile.profile);
        assertEquals(30, profile.level);
        assertEquals(640, profile.width);
        assertEquals(480, profile.height);
    }

    @Test
    public void spsRewrite() {
        // With no field changed, parsing and encoding again at the original length must give back
        // the same SPS bytes.
        assertArrayEquals(SPS, H264SpsUtils.encodeSpsWithSize(H264SpsUtils.parseSps(SPS), SPS.length));
        // what H264Normalizer does to an SPS without VUI: add max_dec_frame_buffering
        SeqParameterSet sps = H264SpsUtils.parseSps(SPS);
        // Turning on VUI with a bitstream restriction adds syntax to the SPS. Reparsing must keep
        // the added field and the 640x480 size.
        sps.vuiParametersPresentFlag = 1;
        sps.vuiParameters = new H264VuiParameters();
        sps.vuiParameters.bitstreamRestrictionPresent = 1;
        sps.vuiParameters.maxDecFrameBuffering = 1;
        SeqParameterSet rewritten = H264SpsUtils.parseSps(H264SpsUtils.encodeSpsWithSize(sps, SPS.length));
        assertEquals(1, rewritten.vuiParameters.maxDecFrameBuffering);
        assertEquals(640, rewritten.getWidth());
        assertEquals(480, rewritten.getHeight());
    }

    @Test
    public void spropParameterSets() {
        // The two parameter sets go into one sprop-parameter-sets value and must come back as SPS
        // first, then PPS.
        byte[][] sets = AvcConfigUtils.parseSpropParameterSets(AvcConfigUtils.buildSpropParameterSets(SPS, PPS));
        assertArrayEquals(SPS, sets[0]);
        assertArrayEquals(PPS, sets[1]);
    }
}
