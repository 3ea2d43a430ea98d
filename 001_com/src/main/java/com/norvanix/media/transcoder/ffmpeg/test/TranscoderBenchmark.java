/*
 * Times two ways of turning the sample VP8 frames into 640x480 H264: first one combined transcoder
 * from TranscoderFactory, then a separate FFDecoder and FFEncoder pair. Each run makes 10000
 * passes over the frame set, and each measured span includes creating and closing the codecs. Both
 * elapsed times are logged in milliseconds; nothing is asserted.
 */
package com.norvanix.media.transcoder.ffmpeg.test;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.Transcoder;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderFactory;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscoderBenchmark {
    private static Logger log = LoggerFactory.getLogger(TranscoderBenchmark.class);

    /**
     * Applies to each of the two runs, so every sample frame is processed 10000 times per run.
     */
    private static final int iterations = 10000;


    @Test
    public void benchmarkOldAndNew() {

        byte[][] frames = SampleFrames.loadFrames();

        TranscoderConfig oldTrParams = new TranscoderConfig("VP8",
                "H264", TranscoderConfig.SAMPLE_AV_RATIONAL, TranscoderConfig.SAMPLE_AV_RATIONAL, 640, 480, 0, false);

        // Start is taken before the factory call, so codec setup counts toward the total.
        long start = System.currentTimeMillis();
        Transcoder oldTranscoder = TranscoderFactory.createFFTranscoder(oldTrParams);
        long ts = 3000L;
        for (int i = 0; i < iterations; i++) {
            for (byte[] frameData : frames) {
                try {
                    // Errors are logged per frame and the loop continues, so a closed transcoder
                    // produces one log line per remaining frame instead of ending the run.
                    oldTranscoder.transcode(frameData, ts);
                    ts += 3000L;
                } catch (TranscoderException decoderClosedException) {
                    log.error("ERROR OLD", decoderClosedException);
                }
            }
        }
        oldTranscoder.close();
        log.info("OLD TRANSCODER TIME " + (System.currentTimeMillis() - start));

        DecoderConfig dc = new DecoderConfig("VP8", TranscoderConfig.SAMPLE_AV_RATIONAL, true);
        EncoderConfig ec = new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, 640, 480, false, true);

        start = System.currentTimeMillis();
        FFDecoder dec = FFCodecFactory.createDecoder(dc);
        FFEncoder enc = FFCodecFactory.createEncoder(ec);

        // Reset so that the second run sees the same timestamps, 3000, 6000 and so on, as the
        // first.
        ts = 3000L;
        for (int i = 0; i < iterations; i++) {
            for (byte[] frameData : frames) try {
                DecoderResult result = dec.decode(frameData, ts, ts, 0, 0, FrameType.videoFrameDelta);
                enc.encode(result);
                // The decoded picture is released after encoding; the encoded result is discarded.
                result.decrementRef();
                ts += 3000L;
            } catch (TranscoderException decoderClosedException) {
                log.error("ERROR NEW", decoderClosedException);
            }
        }

        dec.close();
        enc.close();
        log.info("NEW TRANSCODER TIME " + (System.currentTimeMillis() - start));
    }

}
