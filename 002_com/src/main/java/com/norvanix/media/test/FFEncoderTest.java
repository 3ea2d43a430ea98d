/*
 * Creates and at once closes an H.264 encoder 5000 times in each of 4 rounds, 20000 in all, with a
 * one-minute pause after each round, the last one included.
 */
package com.norvanix.media.test;

import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.utils.AVRational;

public class FFEncoderTest extends Test {

    /**
     * A single configuration (1/90000 time base, 640×480) is shared by every encoder created.
     */
    private final static EncoderConfig encoderConfig = new EncoderConfig("H264", new AVRational(1, 90000), 640, 480, true, false);

    @Override
    public void run() {
        for (int i = 0; i < 4; i++) {
            for (int y = 0; y < 5000; y++) {
                FFCodecFactory.createEncoder(encoderConfig).close();
            }
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        log.info("Done");
    }

}
