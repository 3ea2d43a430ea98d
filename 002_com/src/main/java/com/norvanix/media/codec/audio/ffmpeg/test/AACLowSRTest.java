/*
 * Runs an AAC encoder at 22050 Hz and two channels on its own thread and feeds it the bundled
 * AacSamples bytes in 2048-byte frames without end. Every 2 seconds the test thread checks when
 * the encoder loop last ran and throws if that lags by more than 2 seconds. The test has no other
 * way to finish.
 */
package com.norvanix.media.codec.audio.ffmpeg.test;

import com.norvanix.media.tables.samples.AacSamples;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.sdk.setting.Settings;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class AACLowSRTest {

    //Time of the last encoder loop iteration
    //Check for thread alive
    private volatile long lastTimeAlive = -1;

    @Test
    public void sr22050() throws InterruptedException {
        int srr = 22050;
        Encoder encoder = new Encoder(srr, 2);

        encoder.start();
        while (true) {
            Thread.sleep(2000);
            long timeNow = System.currentTimeMillis();
            // The check is skipped until the encoder thread's first iteration. For example, a last
            // tick at 10000 ms checked at 12500 ms gives 2500, which is over 2000, so the test
            // throws.
            if (lastTimeAlive != -1) {
                if (Math.abs(lastTimeAlive - timeNow) > 2000) {
                    throw new RuntimeException("Should never happen");
                }
            }
        }
    }

    class Encoder extends Thread {

        private final Codec encoder;

        public Encoder(int sr, int channels) {
            final AudioSettings audioSettings = new AudioSettings();
            audioSettings.setSampleRate(sr);
            audioSettings.setChannels(channels);
            audioSettings.setBitrate(Settings.AAC_BITRATE.getValue().intValue());
            // The encoder is built and initialized in the constructor, so this runs on the test
            // thread before start.
            encoder = AACFactory.create(audioSettings);
            encoder.init();
        }

        @Override
        public void run() {

            // Wraps a private copy of the static sample table, so moving the reader index touches
            // only this buffer.
            final byte[] bytes = new byte[AacSamples.bytes.length];
            System.arraycopy(AacSamples.bytes, 0, bytes, 0, AacSamples.bytes.length);
            final ChannelBuffer samples = ChannelBuffers.wrappedBuffer(bytes);

            final byte[] frame = new byte[2048];
            while (true) {
                lastTimeAlive = System.currentTimeMillis();
                try {

                    //Loop over the samples from the start when not enough data is left
                    if (samples.readableBytes() < frame.length) {
                        samples.readerIndex(0);
                    }


                    // readBytes must fill the whole frame, so the table needs at least 2048 bytes;
                    // with fewer it throws even after the rewind.
                    samples.readBytes(frame);


                    encoder.encode(frame);

                } catch (CodecException e) {
                    // A CodecException ends the thread. lastTimeAlive then stops advancing, and
                    // the test thread's next check throws.
                    break;
                }

            }
        }
    }
}
