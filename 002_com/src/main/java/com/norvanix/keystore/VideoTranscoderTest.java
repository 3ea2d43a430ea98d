/*
 * Round-trips H264 sample frames through a decoder and encoder chosen by global Settings, once
 * with OpenH264 and once with the FF backend. runRoundTrip feeds 60 frames with rising timestamps
 * and corrupts some of them. It tracks timestamps in three sets: sent to the decoder but not yet
 * returned, deliberately broken, and sent to the encoder but not yet returned. The asserted counts
 * show how many frames each backend drops. Settings are static, so each test sets all four values
 * before running.
 */
package com.norvanix.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.transcoder.ffmpeg.TranscoderMode;
import com.norvanix.media.transcoder.ffmpeg.test.SampleFrames;
import com.norvanix.sdk.setting.Settings;

import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.util.Arrays;
import org.junit.Test;

public class VideoTranscoderTest {

    @Test
    public void testOpenH264() {
        Settings.DECODER_MODE.setValue(TranscoderMode.valueOf("JNI"));
        Settings.ENCODER_MODE.setValue(TranscoderMode.valueOf("JNI"));
        Settings.DECODER_PRIOTIRY.setValue("OPENH264");
        Settings.ENCODER_PRIOTIRY.setValue("OPENH264");
        runRoundTrip();
    }

    @Test
    public void testFf() {
        Settings.DECODER_MODE.setValue(TranscoderMode.valueOf("JNI"));
        Settings.ENCODER_MODE.setValue(TranscoderMode.valueOf("JNI"));
        Settings.DECODER_PRIOTIRY.setValue("FF");
        Settings.ENCODER_PRIOTIRY.setValue("FF");
        runRoundTrip();
    }

    private void runRoundTrip() {
        // A 320x240 H264 encoder with a GOP size of 20; the decoder below uses the same codec name
        // and rational.
        EncoderConfig config = new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, 320, 240, false, true);
        config.setGopSize(20);
        FFDecoder decoder = FFCodecFactory.createDecoder(new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true));
        FFEncoder encoder = FFCodecFactory.createEncoder(config);

        // A timestamp stays in decoderTimestamps or encoderTimestamps until matching output comes
        // back, so what is left at the end was never returned.
        Set<Long> decoderTimestamps = new HashSet<>();
        Set<Long> breakTimestamps = new HashSet<>();
        Set<Long> encoderTimestamps = new HashSet<>();

        // 20 groups of 3 frames at 3000 steps give timestamps 30000 to 207000.
        long timestamp = 30000;
        for (int g = 0; g < 20; g++) {
            for (int f = 0; f < 3; f++) {

                byte[] frameData = SampleFrames.getFrames()[f];

                // && binds tighter than ||, so groups 0, 1, 6, 7 and 8 are corrupted: 5 groups of
                // 3 frames gives the 15 asserted below.
                if (g < 2 || g > 5 && g < 9) {
                    // simulate broken packets
                    frameData = Arrays.reverse(frameData);
                    breakTimestamps.add(timestamp);
                }
                try {

                    // decode into raw frame -> DECODER
                    decoderTimestamps.add(timestamp);
                    // The same timestamp is passed for both time arguments, and every frame is
                    // labelled as a delta frame.
                    final DecoderResult decode = decoder.decode(frameData, timestamp, timestamp, 0, 0, FrameType.videoFrameDelta);
                    // A null result leaves the timestamp pending in decoderTimestamps.
                    if (decode != null) {
                        // Output must carry a timestamp still pending. Removing it means a second
                        // output with the same syncTime fails.
                        if (decoderTimestamps.contains(decode.syncTime)) {
                            decoderTimestamps.remove(decode.syncTime);

                            // encode raw frame <- ENCODER
                            encoderTimestamps.add(decode.syncTime);
                            final TranscoderResult e = encoder.encode(decode);
                            // Encoder output is matched against pending encoder input the same
                            // way.
                            if (e != null) {
                                if (encoderTimestamps.contains(e.syncTime)) {
                                    encoderTimestamps.remove(e.syncTime);
                                } else {
                                    fail("Sync time not found in encoder list: " + e.syncTime);
                                }

                            }
                        } else {
                            fail("Sync time not found in decoder list: " + decode.syncTime);

                        }
                    }

                    // This is skipped only if an exception was thrown, and that case has already
                    // failed the test.
                    timestamp += 3000;

                } catch (Exception servletException) {
                    fail("Transcode error: " + servletException.getMessage());
                }
            }

        }

        System.out.println("Remain decoderTimestamp: ");
        decoderTimestamps.stream().sorted().forEach(System.out::println);
        System.out.println("Remain  breakTimestamp: ");
        breakTimestamps.stream().sorted().forEach(System.out::println);
        System.out.println("Buggy encoderTimestamp: ");
        encoderTimestamps.stream().sorted().forEach(System.out::println);

        System.out.println("Not decoded timestamp: ");
        // Timestamps left undecoded that were not corrupted.
        decoderTimestamps.stream().filter(t -> !breakTimestamps.contains(t)).sorted().forEach(System.out::println);

        System.out.println("decoderTimestamp: " + decoderTimestamps.size() +
                ",  breakTimestamp: " + breakTimestamps.size() +
                ", encoderTimestamp: " + encoderTimestamps.size());

        assertEquals(15, breakTimestamps.size());
        // Every frame given to the encoder must come back out of it.
        assertEquals(0, encoderTimestamps.size());
        // FF leaves 15 timestamps undecoded, OpenH264 leaves 16.
        assertEquals(Settings.DECODER_PRIOTIRY.getValue().startsWith("FF") ? 15 : 16, decoderTimestamps.size());

    }
}
