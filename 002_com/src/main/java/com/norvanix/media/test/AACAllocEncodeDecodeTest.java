/*
 * Runs the same AAC stress load twice, first with the USE_FDK_AAC setting false and then true, and
 * logs how long each run took. In each run, CODECS_COUNT threads each build one codec for encoding
 * and one for decoding, push TRANSCODE_ITERATIONS rounds of work through each, and close them; the
 * run ends only when every thread has been joined.
 */
package com.norvanix.media.test;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.ffmpeg.test.AACStream;
import com.norvanix.sdk.setting.Setting;
import com.norvanix.sdk.setting.Settings;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AACAllocEncodeDecodeTest extends Test {

    private static final Logger logger = LoggerFactory.getLogger(AACAllocEncodeDecodeTest.class);
    /**
     * Read once when the class loads, so changing the setting later does not change the thread
     * count; the value is used as the number of parallel threads per run.
     */
    private static final int CODECS_COUNT = Settings.AAC_TEST_START_CODEC.getValue().intValue();
    private static final int TRANSCODE_ITERATIONS = Settings.AAC_TEST_TRANSCODE_ITERATIONS.getValue().intValue();

    @Override
    public void run() {
        Setting setting = Settings.USE_FDK_AAC;

        // The setting is global and is flipped between the two runs, so the second run starts only
        // after every thread of the first has been joined.
        setting.setValue(false);

        logger.info("Starting test with FFMPEG");

        allocateAndClose("FFMPEG");

        setting.setValue(true);

        System.out.println("Starting test with FDK");

        allocateAndClose("FDK");
    }

    /**
     * Starts one thread per codec slot, each encoding and then decoding in sequence, and times the
     * whole batch. Because the end time is taken after all joins, the reported figure covers the
     * slowest thread.
     */
    private void allocateAndClose(String codecName) {
        long startTime = System.currentTimeMillis();

        List<Thread> runningThreads = new LinkedList<>();
        for (int i = 0; i < CODECS_COUNT; i++) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AACAllocEncodeDecodeTest.this.allocateEncodeClose();
                    AACAllocEncodeDecodeTest.this.allocateDecodeClose();
                }
            });
            thread.start();
            runningThreads.add(thread);
        }

        // An interrupted join is logged and the loop moves on to the next thread, so the elapsed
        // time may then be reported before every thread has finished.
        for (Thread thread : runningThreads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
            }
        }

        long diff = System.currentTimeMillis() - startTime;
        logger.info("Test with " + codecName + " finished after " + diff + " ms; Settings:" +
                "\nAAC_TEST_START_CODEC=" + Settings.AAC_TEST_START_CODEC.getValue() +
                "\nAAC_TEST_TRANSCODE_ITERATIONS=" + Settings.AAC_TEST_TRANSCODE_ITERATIONS.getValue() + "\n");

    }

    /**
     * Uses one mono 48 kHz, 128 kbit/s codec and encodes the same buffer repeatedly, then closes
     * the codec.
     */
    private void allocateEncodeClose() {
        AudioSettings settings = new AudioSettings();
        settings.setChannels(1);
        settings.setSampleRate(48000);
        settings.setBitrate(128000);

        Codec codec = AACFactory.create(settings);
        codec.init();

        // A constant 2048-byte buffer of ones is used, so every encode call gets identical input.
        byte bytes[] = new byte[2048];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 1;
        }

        for (int t = 0; t < TRANSCODE_ITERATIONS; t++) {
            // Fires at t = 0, 5000, 10000 and so on, so the first message comes before any work;
            // with 12000 iterations it logs three times.
            if ((t % 5000) == 0) {
                log.info("+ 5000 iterations encoding");
            }
            try {
                codec.encode(bytes);
            } catch (CodecException e) {
                log.error("Codec closed");
            }
        }

        codec.close();
    }

    private void allocateDecodeClose() {
        AudioSettings settings = new AudioSettings();
        settings.setChannels(1);
        settings.setSampleRate(48000);
        settings.setBitrate(128000);

        Codec codec = AACFactory.create(settings);
        codec.init();

        byte[][] bytes = AACStream.getStream();

        for (int t = 0; t < TRANSCODE_ITERATIONS; t++) {
            if ((t % 5000) == 0) {
                log.info("+ 5000 iterations of decoding");
            }
            // Every iteration decodes the whole packet list from AACStream, so the codec receives
            // TRANSCODE_ITERATIONS times that many decode calls.
            for (int i = 0; i < bytes.length; i++) {
                try {
                    codec.decode(bytes[i]);
                } catch (CodecException e) {
                    log.error("Codec closed");
                }
            }
        }

        codec.close();
    }

}
