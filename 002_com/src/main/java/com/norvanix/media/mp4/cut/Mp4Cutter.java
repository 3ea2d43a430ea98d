/*
 * Cuts a time range out of a parsed MP4 and writes it as a new MP4 beside the source. The
 * constructor parses the file once and collects the video sync samples into keyFrames, and every
 * cut call reuses that parsed movie. cut derives the output name and returns an existing file of
 * that name. Otherwise it takes the audio-only or the video path, and both feed samples in movie
 * order to an Mp4FileWriter. With video, output begins at the key frame picked by
 * findClosestKeyFrame, which is usually earlier than the requested second.
 */
package com.norvanix.media.mp4.cut;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.normalizer.Normalizer;
import com.norvanix.media.normalizer.NormalizerFactory;
import com.norvanix.media.mp4.Mp4Depacketizer;
import com.norvanix.media.mp4.edit.Mp4Parser;
import com.norvanix.media.mp4.edit.model.Mp4Movie;
import com.norvanix.media.mp4.edit.model.Mp4Sample;
import com.norvanix.media.mp4.edit.model.Mp4TrackBox;
import com.norvanix.media.mp4.writer.Mp4FileWriter;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.utils.ClockUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cut mp4 file to create new one
 */
public class Mp4Cutter {
    private static final Logger LOG = LoggerFactory.getLogger(Mp4Parser.class);
    private String filePath;
    private Mp4Parser parser;
    /**
     * Sync samples from every track box of the video track, sorted into their natural order; the
     * list stays empty for a movie without video.
     */
    private List<Mp4Sample> keyFrames = new ArrayList<>();

    /**
     * A parse failure is only logged, so callers such as the cache still receive an instance.
     */
    public Mp4Cutter(String filePath) {
        try {
            this.parseFile(filePath);
        } catch (Exception e) {
            LOG.error("Failed to create MP4Cutter", e);
        }
    }

    /**
     * Parse file structure
     */
    private void parseFile(String filePath) throws IOException {
        this.filePath = filePath;
        // filePath and parser are assigned before the stream opens, so both are set even when
        // opening or parsing throws.
        this.parser = new Mp4Parser();
        BufferedInputStream input = new BufferedInputStream(new FileInputStream(new File(filePath)));
        parser.parse(input);
        Mp4Movie movie = parser.getMovie();
        if (movie.hasVideo()) {
            for (Mp4TrackBox trackBox2 : movie.getVideoTrack().getTrackBoxes()) {
                for (Mp4Sample sample : trackBox2.getSamples()) {
                    if (sample.isSyncSample()) {
                        keyFrames.add(sample);
                    }
                }
            }
            Collections.sort(keyFrames);
        }
    }

    /**
     * Creates new file from original mp4 file where timestamps are in range from t1 to t2
     *
     * @param t1 start timestamp, in seconds
     * @param t2 end timestamp, in seconds
     * @return path of the cut mp4 file, or null on failure
     */
    public synchronized String cut(int t1, int t2) {
        // Declared outside the try so that a failure after the name is known can delete the
        // partial file; synchronized keeps cuts on one instance from overlapping on the shared
        // movie.
        String outputPath = null;
        try {
            int begin = t1 * 1000;
            int end = t2 * 1000;
            Mp4Movie movie = parser.getMovie();
            boolean audioOnly = movie.hasAudio() && !movie.hasVideo();
            double duration = movie.getDuration();
            if (end <= 0) {
                // The duration is scaled to milliseconds before the cast: 12.7 becomes 12700 ms.
                end = (int) (duration * 1000);
            }
            // Built from the text before the first ".mp4", so /v/a.mp4 cut from 10 to 20 gives
            // /v/a-s10-e20.mp4. With t2 of 0 and a 12.7 s movie, end is 12700 and the name ends in
            // -e12. A path without ".mp4" makes substring throw while outputPath is still null.
            outputPath = filePath.substring(0, filePath.indexOf(".mp4")) + "-s" + t1 + "-e" + end / 1000 + ".mp4";
            // Check if VOD cut file already created
            if (new File(outputPath).exists()) {
                return outputPath;
            }
            int sampleRate = 0;
            short channels = 1;
            if (movie.hasAudio()) {
                channels = movie.getAudioTrack().getSampleDescriptionBox().getMp4a().getChannelCount();
                sampleRate = movie.getAudioTrack().getSampleDescriptionBox().getMp4a().getSampleRate();
            }
            // The audio timescale is the sample rate, and video uses 90000 ticks per second,
            // matching the conversion in cutWithVideo.
            Mp4FileWriter writer = new Mp4FileWriter(sampleRate, 90000L, outputPath);
            Codec codec = AACFactory.create(new AudioSettings(sampleRate, channels, 0));
            if (audioOnly) {
                cutAudioOnly(movie, writer, codec, sampleRate, begin, end);
            } else {
                cutWithVideo(movie, writer, codec, sampleRate, begin, end);
            }
            writer.close();
            return outputPath;
        } catch (Exception e) {
            // Deleting the partial output keeps the exists check from serving a broken file to a
            // later call.
            LOG.warn("Failed to cut " + filePath + " in range from " + t1 + " to " + t2, e);
            if (outputPath != null) {
                new File(outputPath).delete();
            }
            return null;
        }
    }

    /**
     * Walks every movie sample in stored order and skips all of them until the first video sample
     * whose timestamp equals the chosen key frame's. From then on, video and audio up to end are
     * written, and started never resets.
     */
    private void cutWithVideo(Mp4Movie movie, Mp4FileWriter writer, Codec codec, int sampleRate, int begin, int end) throws IOException {
        Mp4Depacketizer mp4Depacketizer = new Mp4Depacketizer();
        MockMediaClient mockMediaClient = new MockMediaClient("MP4Cutter-" + writer.getOutputPath());
        Normalizer normalizer = NormalizerFactory.create(mockMediaClient, new H264AccessUnit(mockMediaClient));
        normalizer.setConfig(movie.getAvcConfigBox().getSequenceParameterSets().get(0).array(), movie.getAvcConfigBox().getPictureParameterSets().get(0).array());
        // Output starts at the key frame chosen for the requested start position
        Mp4Sample closest = findClosestKeyFrame(keyFrames, begin);
        boolean started = false;
        long audioDurationMs = 0;
        long videoDurationMs = 0;
        for (Mp4Sample sample : movie.getSamples()) {
            if (sample.isVideo()) {
                if (closest.getTimestampMs() == sample.getTimestampMs()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Found sample " + sample + " closest to start position " + begin + " sec");
                    }
                    started = true;
                }
                // end is inclusive, so a sample stamped exactly at end is still written, and later
                // samples are iterated but dropped.
                if (started && sample.getTimestampMs() <= end) {
                    // The duration is added before depacketizing, so each frame carries the end of
                    // its sample: with 40 ms samples the stamps are 40, 80, 120.
                    videoDurationMs += sample.getDuration();
                    AbstractDepacketizer frames = mp4Depacketizer.depacketize(sample.getBytes(), videoDurationMs, videoDurationMs);
                    normalizer.process(frames);
                    // One process call can yield zero or more frames, and draining until null
                    // writes each ready one before the next sample.
                    for (AbstractDepacketizer frame; (frame = normalizer.pollFrame()) != null; ) {
                        frame.setTimestamp(ClockUtils.msToTicks(frame.getTimestamp(), 90000L));
                        writer.writeVideo((H264AccessUnit) frame);
                    }
                }
            } else {
                if (started && sample.getTimestampMs() <= end) {
                    // Audio is restamped from zero at the cut point using the total before this
                    // sample's duration is added, so 23 ms frames get 0, 23, 46.
                    AudioDataChunk dataChunk = new AudioDataChunk(codec, sample.getBytes(), ClockUtils.msToTicks(audioDurationMs, sampleRate), audioDurationMs);
                    writer.writeAudio(dataChunk);
                    audioDurationMs += sample.getDuration();
                }
            }
        }
    }

    /**
     * Keeps audio samples stamped within begin and end, both inclusive, and restamps them from
     * zero; no key frame alignment applies here.
     */
    private void cutAudioOnly(Mp4Movie movie, Mp4FileWriter writer, Codec codec, int sampleRate, int begin, int end) throws IOException {
        long audioDurationMs = 0;
        for (Mp4Sample sample : movie.getSamples()) {
            if (!sample.isVideo()) {
                if (sample.getTimestampMs() >= begin && sample.getTimestampMs() <= end) {
                    AudioDataChunk dataChunk = new AudioDataChunk(codec, sample.getBytes(), ClockUtils.msToTicks(audioDurationMs, sampleRate), audioDurationMs);
                    writer.writeAudio(dataChunk);
                    audioDurationMs += sample.getDuration();
                }
            }
        }
    }

    /**
     * Keeps current as the nearest key frame so far and closest as the one it replaced. With key
     * frames at 0, 2000, 4000 and 6000, a request for 4500 gives 4000, 3500 gives 2000, and
     * exactly 4000 gives 2000. An empty list makes get(0) throw, which cut turns into null.
     */
    private Mp4Sample findClosestKeyFrame(List<Mp4Sample> samples, int timestamp) {
        Mp4Sample current = samples.get(0);
        Mp4Sample closest = current;
        long deltaMin = Math.abs(samples.get(0).getTimestampMs() - timestamp);
        for (int i = 1; i < samples.size(); i++) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Sample with K-frame " + samples.get(i));
            }
            long delta = Math.abs((long) samples.get(i).getTimestampMs() - timestamp);
            if (delta < deltaMin) {
                deltaMin = delta;
                closest = current;
                current = samples.get(i);
            }
        }
        if (current.getTimestampMs() < timestamp) {
            closest = current;
        }
        return closest;

    }
}
