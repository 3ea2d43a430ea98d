/*
 * Measures decode and encode latency by decoding the VP8 sample frames and re-encoding each as
 * 640x480 H264, over ITERATIONS passes through the sample set. Each call is timed with
 * System.nanoTime and stored in a map keyed by its start time. After the codecs close, both maps
 * are written to CSV files as start;duration lines.
 */
package com.norvanix.media.transcoder.ffmpeg.test;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.sdk.setting.SettingsLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecodeEncodeBenchmark {

    private static Logger log = LoggerFactory.getLogger(DecodeEncodeBenchmark.class);

    private static final int ITERATIONS = 5000;

    /**
     * Start nanoTime mapped to duration in nanoseconds; 20000 is only the initial capacity, and
     * the map grows past it.
     */
    private static HashMap<Long, Long> encodeTimings = new HashMap<>(20000);

    private static HashMap<Long, Long> decodeTimings = new HashMap<>(20000);



    @Test
    public void runBenchmark() {
        SettingsLoader.init();
        byte[][] srcFrames = SampleFrames.loadFrames();
        // Timecode step per frame: timecode starts at 3000 and rises by 3000 after each frame.
        int sampleRate = 3000;
        DecoderConfig decoderConfig = new DecoderConfig("VP8", TranscoderConfig.SAMPLE_AV_RATIONAL, true);
        EncoderConfig encoderConfig = new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, 640, 480, false, true);
        FFDecoder decoder = FFCodecFactory.createDecoder(decoderConfig);
        FFEncoder encoder = FFCodecFactory.createEncoder(encoderConfig);
        long timecode = 3000;
        for (int loops = 0; loops < ITERATIONS; loops++) {
            for (byte[] src : srcFrames) {
                try {
                    long currentTime = System.nanoTime();
                    // Every sample is passed as a delta frame, with zeros for the two numeric
                    // arguments after the times.
                    DecoderResult frame = decoder.decode(src, timecode, timecode, 0, 0, FrameType.videoFrameDelta);
                    decodeTimings.put(currentTime, System.nanoTime()  - currentTime);
                    currentTime = System.nanoTime();
                    encoder.encode(frame);
                    encodeTimings.put(currentTime, System.nanoTime()  - currentTime);
                    // Releases the decoded frame's reference once the encoder has used it.
                    frame.decrementRef();
                    timecode += sampleRate;
                } catch (TranscoderException e) {
                    log.error("ERROR NEW", e);
                }
            }
        }
        decoder.close();
        encoder.close();
        // File names begin with the current time in milliseconds; if a file cannot be created, the
        // error is logged and that file is skipped.
        try (PrintWriter stream = new PrintWriter(new File(System.currentTimeMillis() + "_enc.csv"))) {
            // Keys are start times, so sorting them writes the rows in call order.
            encodeTimings.keySet().stream().sorted().forEach(k -> {
                stream.print(k);
                stream.print(';');
                stream.println(encodeTimings.get(k));
            });
        } catch (FileNotFoundException e) {
            log.error("Can not save stat file: " + e.getMessage(), e);
        }
        try (PrintWriter stream = new PrintWriter(new File(System.currentTimeMillis() + "_dec.csv"))) {
            decodeTimings.keySet().stream().sorted().forEach(k -> {
                stream.print(k);
                stream.print(';');
                stream.println(decodeTimings.get(k));
            });
        } catch (FileNotFoundException e) {
            log.error("Can not save stat file: " + e.getMessage(), e);
        }
    }
}
