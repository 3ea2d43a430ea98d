/*
 * Load thread that decodes a set of sample VP8 frames and re-encodes each decoded picture twice,
 * to 640x480 VP8 and to 320x240 H264, for 1000 passes over the set. Each frame goes through
 * decode, both encodes and release of the decoded picture, followed by a random pause.
 */
package com.norvanix.media.transcoder.ffmpeg.test;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscodeLoadThread extends Thread {
    private final int iterations = 1000;
    private static Logger log = LoggerFactory.getLogger(TranscodeLoadThread.class);

    @Override
    public void run() {

        DecoderConfig decoderConfig = new DecoderConfig("VP8", new AVRational(1, 90000), false);
        EncoderConfig encoderConfig1 = new EncoderConfig("VP8", new AVRational(1, 90000), 640, 480, false, false);
        EncoderConfig encoderConfig2 = new EncoderConfig("H264", new AVRational(1, 90000), 320, 240, true, false);
        FFDecoder decoder = FFCodecFactory.createDecoder(decoderConfig);
        FFEncoder encoder1 = FFCodecFactory.createEncoder(encoderConfig1);
        FFEncoder encoder2 = FFCodecFactory.createEncoder(encoderConfig2);
        byte[][] frames = SampleFrames.loadFrames();
        // ts is never reset between passes, so timestamps keep rising across all 1000 passes,
        // starting at 3000.
        long ts = 3000L;

        for (int i = 0; i < iterations; i++) {
            for (byte[] frameData : frames) try {
                // ts is passed for both time arguments and rises by 3000 per frame, i.e. 30 frames
                // per second at the 1/90000 time base.
                DecoderResult result = decoder.decode(frameData, ts, ts, 0, 0, FrameType.videoFrameDelta);
                ts += 3000L;

                // Both encoders read the same decoded picture, so its reference is released only
                // after both calls return.
                TranscoderResult enc1 = encoder1.encode(result);
                TranscoderResult enc2 = encoder2.encode(result);

                // Released before the asserts, so the reference is given back even when an
                // assertion error ends the thread.
                result.decrementRef();

                assert enc1 != null;
                assert enc2 != null;

                randomPause();
            } catch (TranscoderException decoderClosedException) {
                log.error("ERROR ", decoderClosedException);
            }
        }

        // Closed only after all iterations; a TranscoderException inside the loop is logged and
        // the loop goes on.
        decoder.close();
        encoder1.close();
        encoder2.close();

    }

    protected void randomPause() {
        try {
            // nextInt(33) gives sleeps of 0 to 32 ms; an interrupt is printed and the loop carries
            // on.
            sleep(new Random().nextInt(33));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
