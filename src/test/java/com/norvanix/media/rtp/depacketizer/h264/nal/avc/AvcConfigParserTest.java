/*
 * Builds an Annex B key-frame config from a 1080p High-profile SPS made by H264SpsUtils.encodeSps
 * and a fixed PPS, then feeds it to AvcConfigParser.parse. The assertions check that the parser
 * reports the size after cropping, the profile, the level and the VUI frame rate. They also check
 * that it returns the SPS and the only PPS as the exact bytes written after each start code.
 */
package com.norvanix.media.rtp.depacketizer.h264.nal.avc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norvanix.media.frame.video.h264.H264SpsUtils;
import com.norvanix.media.frame.video.h264.H264VuiParameters;
import com.norvanix.media.frame.video.h264.SeqParameterSet;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The key-frame config (Annex B SPS + PPS) that the depacketizers hand to AvcConfigParser, with
 * an SPS written by the first commit's SPS encoder.
 */
public class AvcConfigParserTest {

    /**
     * Four-byte Annex B start code, written in front of each NAL unit of the config.
     */
    private static final byte[] START_CODE = {0, 0, 0, 1};

    @Test
    public void readsResolutionProfileAndFrameRateOfCroppedHighProfileSps() throws Exception {
        SeqParameterSet in = new SeqParameterSet();
        in.nalRefIdc = 3;
        in.nalUnitType = 7;
        in.profileIdc = 100;
        in.levelIdc = 40;
        in.chromaFormatIdc = 1;
        in.picOrderCntType = 2;
        in.maxNumRefFrames = 1;
        in.picWidthInMbsMinus1 = 119;      // 1920
        in.picHeightInMapUnitsMinus1 = 67; // 1088, cropped to 1080
        in.frameMbsOnlyFlag = 1;
        in.direct8x8InferenceFlag = 1;
        in.frameCroppingFlag = 1;
        // With 4:2:0 chroma and frameMbsOnlyFlag 1, each crop unit is two luma rows, so 4 units
        // take 8 rows off the coded 68 * 16 = 1088, giving the 1080 asserted below.
        in.frameCropBottomOffset = 4;
        in.vuiParametersPresentFlag = 1;
        in.vuiParameters = new H264VuiParameters();
        in.vuiParameters.timingInfoPresent = 1;
        // The H.264 frame rate is timeScale / (2 * numUnitsInTick) = 60000 / 2002, about 29.97,
        // which is why the assertion allows 0.01.
        in.vuiParameters.numUnitsInTick = 1001;
        in.vuiParameters.timeScale = 60000;
        byte[] sps = H264SpsUtils.encodeSps(in);
        byte[] pps = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};

        ByteArrayOutputStream config = new ByteArrayOutputStream();
        config.write(START_CODE);
        config.write(sps);
        config.write(START_CODE);
        config.write(pps);

        AvcConfigParser parser = new AvcConfigParser(null);
        parser.parse(config.toByteArray());

        assertEquals(1920, parser.getWidth());
        assertEquals(1080, parser.getHeight());
        assertEquals(100, parser.getProfileIdc());
        assertEquals(40, parser.getLevelIdc());
        assertEquals(29.97, parser.getFrameRate(), 0.01);
        // getSps must return the exact bytes written between the two start codes, with no start
        // code and nothing rewritten.
        assertArrayEquals(sps, parser.getSps());
        assertEquals(1, parser.getPpsList().size());
        assertArrayEquals(pps, parser.getPpsList().get(0));
    }
}
