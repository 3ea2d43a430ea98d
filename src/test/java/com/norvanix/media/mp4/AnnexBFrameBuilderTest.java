/*
 * Checks AnnexBFrameBuilder.build: each length field before a NAL unit becomes the start code 00
 * 00 00 01. The two numbers passed in come back as timestamp and time. The frame type is key for a
 * sample holding an IDR slice and delta otherwise.
 */
package com.norvanix.media.mp4;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * MP4 samples (NAL units behind length fields) become Annex B frames for the H.264 agent.
 */
public class AnnexBFrameBuilderTest {

    @Test
    public void idrSampleBecomesKeyFrameWithStartCodes() {
        // SPS (type 7) and IDR slice (type 5) behind 4-byte lengths
        byte[] sample = {0, 0, 0, 2, 0x67, 0x42, 0, 0, 0, 3, 0x65, 1, 2};
        RtpVideoFrame frame = new AnnexBFrameBuilder().build(sample, 3000, 2000);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x65, 1, 2}, frame.getData());
        assertEquals(FrameType.videoFrameKey, frame.getFrameType());
        assertEquals(3000, frame.getTimestamp());
        assertEquals(2000, frame.getTime());
    }

    @Test
    public void shortLengthFieldsAndNonIdrSlice() {
        AnnexBFrameBuilder builder = new AnnexBFrameBuilder();
        builder.setNalLengthSize(2);
        // With 2-byte lengths, 00 02 gives the 2-byte unit 0x41 7, NAL type 1, a non-IDR slice.
        // The output grows by two bytes because the start code is four.
        RtpVideoFrame frame = builder.build(new byte[]{0, 2, 0x41, 7}, 0, 0);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41, 7}, frame.getData());
        assertEquals(FrameType.videoFrameDelta, frame.getFrameType());
    }
}
