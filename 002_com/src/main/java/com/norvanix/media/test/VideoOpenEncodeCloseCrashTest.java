/*
 * Stress-tests the H264 encoder lifecycle from many threads at once. Each round of run starts ten
 * threads, and each thread creates an encoder, encodes one shared 320x240 picture and closes it.
 * The round then pauses for a random 0 to 199 ms. The loop has no exit condition, so the test
 * keeps going until the process is stopped.
 */
package com.norvanix.media.test;

import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;

import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class VideoOpenEncodeCloseCrashTest extends Test {
    /**
     * Bounded to 500 entries; ArrayBlockingQueue.add throws IllegalStateException once full, which
     * would end the adding thread with that exception.
     */
    private final BlockingQueue<FFEncoder> encoders = new ArrayBlockingQueue<>(500);
    /**
     * Built once at construction and passed to every encode call, so all coder threads read the
     * same picture object concurrently.
     */
    private final DecoderResult dummy = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(320, 240));

    @Override
    @org.junit.Test
    public void run() {
        Random random = new Random();
        while (true) {
            log.info("Size " + encoders.size());
            for (int i = 0; i < 10; i++) {
                createCoder();
            }
            try {
                // nextInt(200) yields 0 to 199, so rounds start at irregular intervals and encoder
                // lifetimes from different rounds overlap unpredictably.
                sleep(random.nextInt(200));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    void createAllocator() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same configuration as createCoder, but the encoder is kept in the queue instead
                // of being used and closed.
                FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264", new AVRational(1, 90000), 320, 240, false, true));
                encoders.add(encoder);
            }
        }).start();
    }

    void createCoder() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FFEncoder encoder = FFCodecFactory.createEncoder(new EncoderConfig("H264", new AVRational(1, 90000), 320, 240, false, true));
                // createEncoder may return null; the thread then ends without encoding or closing
                // anything.
                if (encoder == null) {
                    return;
                }
                try {
                    encoder.encode(dummy);
                } catch (TranscoderException e) {
                    e.printStackTrace();
                }
                // Reached even after a failed encode, because the TranscoderException is caught
                // and only printed.
                encoder.close();
            }
        }).start();

    }
}
