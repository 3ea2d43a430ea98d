/*
 * Encodes one 640x480 base picture eleven times with an H264 encoder, requesting an I-frame after
 * each encode. It then splits the last output into NAL units and asserts that the frame type
 * determined from them is a key frame.
 */
package com.norvanix.media.transcoder.ffmpeg.test;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;

import java.util.List;

import org.junit.Test;

public class KeyFrameRequestTest {

    /**
     * Requests an I-frame after each encoded frame and checks that the last encoded frame is a key frame.
     */
    @Test
    public void testIFrameRequest() throws InterruptedException, TranscoderException {
        EncoderConfig ec = new EncoderConfig("H264", new AVRational(1, 90000), 640, 480, false, true);
        FFEncoder encoder = FFCodecFactory.createEncoder(ec);
        DecoderResult frame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));
        frame.setPic_type(2);
        for (int i=0; i< 10; i++) {
            encoder.encode(frame);
            // 3000 ticks on the 1/90000 time base is one frame at 30 frames per second.
            frame.setTimecode(frame.getTimecode() + 3000L);
            encoder.requestIFrame();
        }

        // The assertion covers only the frame encoded after this request.
        encoder.requestIFrame();
        TranscoderResult result = encoder.encode(frame);

        List nalus = NalUtils.fromNalus(result.data, false);
        // A Java assert, so it is checked only when the JVM runs with assertions enabled (-ea).
        assert FrameType.videoFrameKey.equals(NalUtils.determineFrameType(nalus));
        encoder.close();
        frame.decrementRef();
    }
}
