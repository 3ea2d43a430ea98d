/*
 * A Thread whose run method decodes each VP8 sample frame once and encodes that picture twice: to
 * VP8 at 640x480 and to H.264 at 320x240. It does this for 1000 passes over the frames and sleeps
 * a random 0 to 32 ms after each frame. A frame that throws is logged and skipped. The decoder and
 * both encoders are closed once the passes end.
 */
package com.norvanix.media.transcoder.ffmpeg.test;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscoderStressTest extends Thread
{
    private final int iterations = 1000;
    private static Logger log = LoggerFactory.getLogger(TranscoderStressTest.class);

    @Override
    public void run() {
        final DecoderConfig config = new DecoderConfig("VP8", new AVRational(1, 90000), false);

        final EncoderConfig vp8EncoderConfig = new EncoderConfig("VP8",
                new AVRational(1, 90000), 640, 480, false, false);
        final EncoderConfig h264EncoderConfig = new EncoderConfig("H264", new AVRational(1, 90000),
                320, 240, true, false);

        FFDecoder decoder = FFCodecFactory.createDecoder(config);
        FFEncoder vp8Encoder = FFCodecFactory.createEncoder(vp8EncoderConfig);
        FFEncoder h264Encoder = FFCodecFactory.createEncoder(h264EncoderConfig);

        byte[][] frames = SampleFrames.loadFrames();
        DecoderResult decoded;
        TranscoderResult result360, result240;
        long tsStep = 3000;
        // Timestamps start at one step, not zero, and rise by 3000 ticks for each decoded frame.
        long ts = tsStep;


        for (int i = 0; i < iterations; i++) {
            for (byte[] frame : frames) {
                try {
                    decoded = decoder.decode(frame, ts, ts,0, 0, FrameType.videoFrameDelta);
                    // The timestamp moves forward right after decoding, before either encode runs.
                    ts += tsStep;
                    result360 = vp8Encoder.encode(decoded);
                    result240 = h264Encoder.encode(decoded);
                    // Both encoders read the same decoded picture, so its reference is released
                    // only after the second encode.
                    decoded.decrementRef();
                    assert result360 != null;
                    assert result240 != null;
                    // The pause between frames is only reached when decoding and both encodes have
                    // succeeded.
                    sleepRandom();

                } catch (TranscoderException e) {
                    log.error("ERROR ", e);
                }
            }
        }

        decoder.close();
        vp8Encoder.close();
        h264Encoder.close();
    }

    protected void sleepRandom(){
        try {
            // nextInt(33) returns 0 to 32 inclusive, and a new Random is made for each call.
            sleep(new Random().nextInt(33));
        } catch (InterruptedException e) {
            // An interrupt is only printed, and the loop in run goes on to the next frame.
            e.printStackTrace();
        }
    }
}
