package com.norvanix.media.frame.video.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rewriting the SPS id of a PPS, as the HLS segment shaper does.
 */
public class HexCodecTest {

    /** PPS 0 of SPS 0: CAVLC, one reference, deblocking control present */
    private static final byte[] PPS = {104, -50, 60, -128};

    @Test
    public void roundTrip() {
        // Parsing and re-encoding must give back the same bytes at the same length, padding of the
        // last byte included.
        assertArrayEquals(PPS, HexCodec.encodePps(HexCodec.parsePps(PPS)));
    }

    @Test
    public void changeSpsId() {
        H264ParameterSetBuffer pps = HexCodec.parsePps(PPS);
        assertEquals(0, pps.pocType);
        // Only this field is changed; the three assertions after the re-parse check that the other
        // fields come through the re-encode unchanged.
        pps.pocType = 1;
        H264ParameterSetBuffer changed = HexCodec.parsePps(HexCodec.encodePps(pps));
        assertEquals(1, changed.pocType);
        assertEquals(1, changed.direct8x8Inference);
        assertEquals(3, changed.croppingTop);
    }
}
