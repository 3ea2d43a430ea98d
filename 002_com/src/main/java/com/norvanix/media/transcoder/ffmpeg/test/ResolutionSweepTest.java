/*
 * Encodes one 640x480 base picture at every width from 0 to 1920 and every height from 0 to 1080.
 * Each size gets a new H264 encoder that is closed after one frame: 1921*1081 = 2,076,601 encoders
 * in all. The first TranscoderException ends the test.
 */
package com.norvanix.media.transcoder.ffmpeg.test;

import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResolutionSweepTest {

    private static Logger log = LoggerFactory.getLogger(ResolutionSweepTest.class);
    @Test
    public void sweepResolutions() throws TranscoderException{
        DecoderResult base = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));
        FFEncoder encoder;
        // v goes back to 0 for each width, so every height from 0 to 1080 is tried within each
        // width, and each size is logged before its encoder is made.
        for (int h = 0, v = 0; h <= 1920; h++) {
            for (v = 0; v <= 1080; v++) {
                log.info("Try res " + h + "x" + v);
                encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264", new AVRational(1, 90000), h, v, true, true));
                encoder.encode(base);
                encoder.close();
            }
        }
    }
}
