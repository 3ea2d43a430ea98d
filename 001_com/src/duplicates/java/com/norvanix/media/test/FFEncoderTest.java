package com.norvanix.media.test;

import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.ffmpeg.DecoderFactory;
import com.norvanix.media.utils.AVRational;

/**
 * Можно посмотреть на количество открытых дескрипторов с помощью "lsof -p [pid]".
 * Или, например открытые сокеты "lsof -p [pid] | grep -i tcp"
 */
public class FFEncoderTest extends Test {

    private static final EncoderConfig encoderConfig =
            new EncoderConfig("H264", new AVRational(1, 90000), 640, 480, true, false);

    @Override
    public void run() {
        // N rounds of M decoder create/close cycles with a 60 s pause between rounds, so
        // descriptor counts can be checked between rounds.
        final int N = 4;
        final int SLEEP_INTERVAL = 60000;
        final int M = 5000;

        for (int n = 0; n < N; ++n) {
            for (int i = 0; i < M; ++i) {
                // Each decoder is closed right away, so open descriptors should stay the same
                // across rounds.
                DecoderFactory.create(encoderConfig).close();
            }

            try {
                Thread.sleep(SLEEP_INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        log.info("Done");
    }
}
