/*
 * Times two VP8-to-H.264 pipelines over the same sample frames and logs each one's wall-clock
 * milliseconds. The first pipeline is one Transcoder doing both steps. The second is an FFDecoder
 * whose result is handed to an FFEncoder. Each measurement includes creating and closing the
 * codecs. A frame that throws is logged and skipped, and the loop goes on with the next frame.
 */
package com.norvanix.media.transcoder.ffmpeg.test;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.Transcoder;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderFactory;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscoderSpeedTest {
    private static Logger log = LoggerFactory.getLogger(TranscoderSpeedTest.class);
    /**
     * Each iteration runs every sample frame, so each pipeline handles ITERATIONS times
     * frames.length frames.
     */
    private static final int ITERATIONS = 10000;

    @Test
    public void compareTranscoderSpeed() {
        byte[][] frames = SampleFrames.loadFrames();
        //test old transcoder
        TranscoderConfig config = new TranscoderConfig("VP8", "H264",
                TranscoderConfig.SAMPLE_AV_RATIONAL, TranscoderConfig.SAMPLE_AV_RATIONAL,
                640, 480, 0, false);

        long begin = System.currentTimeMillis();
        Transcoder transcoder = TranscoderFactory.createFFTranscoder(config);
        // The timecode only moves forward after a transcode succeeds, so a failing frame does not
        // use up a 3000-tick step.
        long timecode = 3000;
        for (int i = 0; i < ITERATIONS; i++) {
            for (byte[] frame : frames) {
                try {
                    transcoder.transcode(frame, timecode);
                    timecode += 3000;
                } catch (TranscoderException e) {
                    log.error("ERROR OLD", e );
                }
            }
        }
        transcoder.close();
        log.info("OLD TRANSCODER TIME " + (System.currentTimeMillis() - begin));

        //test new transcoder
        DecoderConfig decoderConfig = new DecoderConfig("VP8", TranscoderConfig.SAMPLE_AV_RATIONAL, true);
        EncoderConfig encoderConfig = new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL,
                640, 480, false, true);

        // The start time is reset so the second measurement leaves out the first pipeline's run.
        begin = System.currentTimeMillis();

        FFDecoder decoder = FFCodecFactory.createDecoder(decoderConfig);
        FFEncoder encoder = FFCodecFactory.createEncoder(encoderConfig);
        // The timecode is reset so both pipelines see the same sequence of timestamps, starting at
        // 3000.
        timecode = 3000;
        for (int i = 0; i < ITERATIONS; i++) {
            for (byte[] frame : frames) {
                try {
                    DecoderResult result =
                            decoder.decode(frame, timecode, timecode, 0, 0, FrameType.videoFrameDelta);
                    encoder.encode(result);
                    // The decoded picture is released once the encoder has taken it, so each
                    // frame's reference is given back inside the loop.
                    result.decrementRef();
                    timecode += 3000;
                } catch (TranscoderException e) {
                    log.error("ERROR NEW", e );
                }
            }
        }
        decoder.close();
        encoder.close();
        log.info("NEW TRANSCODER TIME " + (System.currentTimeMillis() - begin));

    }
}
