/*
 * Encodes one 640x480 base picture eleven times with an H.264 encoder at a 1/90000 time base,
 * asking for an I-frame after each encode, then checks that the last output parses as a key frame.
 * The picture's timecode moves forward after each encode, so every frame gets a later timestamp.
 */
package com.norvanix.media.transcoder.ffmpeg.test;

import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;

import java.util.List;

import org.junit.Test;

public class KeyFrameTest {

    @Test
    public void encodeKeyFrames() throws InterruptedException, TranscoderException {
        FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264",
                new AVRational(1, 90000), 640, 480, false, true));

        DecoderResult frame = BasePictureCache.getInstance().getBaseCopy(
                new DecoderVideoResolution(640,480));

        frame.setPic_type(2);

        for (int i = 0; i < 10; i++) {
            encoder.encode(frame);
            // 3000 ticks at the 1/90000 time base is one thirtieth of a second.
            frame.setTimecode(frame.getTimecode() + 3000);
            encoder.requestIFrame();
        }
        encoder.requestIFrame();

        TranscoderResult result = encoder.encode(frame);
        // Java only runs the assertion on the next line when assertions are enabled with -ea.
        List nalUnits = NalUtils.fromNalus(result.data, false);
        assert FrameType.videoFrameKey.equals(NalUtils.determineFrameType(nalUnits));

        // The encoder is closed and the cached copy's reference is released only after its last
        // use.
        encoder.close();
        frame.decrementRef();
    }
}
