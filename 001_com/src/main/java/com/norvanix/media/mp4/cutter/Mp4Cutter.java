/*
 * Cuts a time range out of an MP4 into a new file in the configured cutter directory. Opening
 * parses the source once, keeps the stream open and gathers the video key frames sorted by time.
 * Each cut picks a starting key frame, replays the movie's samples through a video packetizer and
 * an AAC codec into an Mp4Writer, and returns the output path or null. Output files are named by
 * range and reused if they already exist, so a repeated cut of the same range does no work.
 */
package com.norvanix.media.mp4.cutter;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.mp4.AnnexBFrameBuilder;
import com.norvanix.media.mp4.edit.Mp4Parser;
import com.norvanix.media.mp4.edit.model.Mp4Sample;
import com.norvanix.media.mp4.edit.model.Mp4Movie;
import com.norvanix.media.mp4.edit.model.Mp4TrackBox;
import com.norvanix.media.mp4.Mp4Writer;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.frame.payload.video.RtpVideoFrame;
import com.norvanix.media.rtp.packetizer.PacketizerFactory;
import com.norvanix.media.rtp.packetizer.VideoPacketizer;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mp4Cutter {

    private static final Logger LOG = LoggerFactory.getLogger(Mp4Parser.class);

    private Mp4Parser parser;
    private Path inputPath;
    /**
     * Key frames from every video track box, kept sorted; empty when the movie has no video.
     */
    private List<Mp4Sample> samples = new ArrayList<>();

    public Mp4Cutter(String inputFile) throws IOException {
        open(inputFile);
    }

    private void open(String inputFile) throws IOException {
        inputPath = Paths.get(inputFile);
        new File(Config.getFullPath(Settings.MP4_CUTTER_DIR.getValue())).mkdirs();
        parser = new Mp4Parser();
        // The stream stays open: the parsed movie reads the sample bytes from it when cut.
        BufferedInputStream stream =
                new BufferedInputStream(new FileInputStream(new File(inputFile)));
        parser.parse(stream);
        Mp4Movie movie = parser.getMovie();
        if (movie.hasVideo()) {
            Iterator iterator = movie.getVideoTrack().getTrackBoxes().iterator();
            while (iterator.hasNext()) {
                for (Mp4Sample sample : ((Mp4TrackBox) iterator.next()).getSamples()) {
                    if (sample.isKeyFrame()) {
                        samples.add(sample);
                    }
                }
            }
            // Relies on the natural ordering of Mp4Sample, which findNearestKeyframe expects to
            // be time-ordered.
            Collections.sort(samples);
        }
    }

    public String cut(int start, int end) {
        Path filePath = null;
        try {
            // Start and end arrive in whole seconds, e.g. cut(10, 30) works on 10000 to 30000 ms.
            int startMs = start * 1000;
            int endMs = end * 1000;
            Mp4Movie movie = parser.getMovie();
            boolean audioOnly = movie.hasAudio() && !movie.hasVideo();
            // An end of zero or less means the end of the movie, e.g. a duration of 95.4 s gives
            // 95400 ms.
            if (endMs <= 0) {
                // The duration is scaled to milliseconds first and then truncated to an int.
                endMs = (int) (movie.getDuration() * 1000);
            }
            String inputFileName = inputPath.getFileName().toString();
            // The name is the part before .mp4 plus the range, e.g. clip.mp4 cut from 10 to 30
            // gives clip-s10-e30.mp4; an input name without .mp4 makes substring throw, which ends
            // in the catch below.
            String fileName =
                    inputFileName.substring(0, inputFileName.indexOf(".mp4")) + "-s" + start + "-e"
                            + (endMs / 1000) + ".mp4";
            filePath = Paths.get(Config.getFullPath(Settings.MP4_CUTTER_DIR.getValue()), fileName);
            if (filePath.toFile().exists()) {
                return filePath.toString();
            }
            int sampleRate = 0;
            // Without audio, the writer and codec get a rate of 0 and a mono default.
            short channelCount = 1;
            if (movie.hasAudio()) {
                channelCount = movie.getAudioTrack().getSampleDescriptionBox().getMp4a().getChannelCount();
                sampleRate = movie.getAudioTrack().getSampleDescriptionBox().getMp4a().getSampleRate();
            }
            Mp4Writer writer = new Mp4Writer(sampleRate, 90_000, filePath.toString());
            Codec audioCodec =
                    AACFactory
                            .create(new AudioSettings(sampleRate, channelCount, 0));
            if (audioOnly) {
                writeAudioOnly(movie, writer, audioCodec, sampleRate, startMs, endMs);
            } else {
                writeAvSamples(movie, writer, audioCodec, sampleRate, startMs, endMs);
            }
            writer.close();
            return filePath.toString();
        } catch (Exception e) {
            LOG.warn("Failed to cut " + inputPath + " in range from " + start + " to " + end, e);
            if (filePath != null) {
                filePath.toFile().delete();
            }
            return null;
        }

    }

    /**
     * Writes audio and video from the chosen key frame to endMs, in the movie's sample order.
     * Video samples go through a stub client's packetizer seeded with the first SPS and PPS, and
     * every frame it yields is written. Audio is written only once the key frame has been reached,
     * with its timestamps restarting at zero.
     */
    private void writeAvSamples(Mp4Movie movie, Mp4Writer writer, Codec audioCodec,
            int sampleRate, int startMs, int endMs) throws IOException {
        AnnexBFrameBuilder nalBuilder = new AnnexBFrameBuilder();
        MockMediaClient stubClient = new MockMediaClient("MP4Cutter-" + writer.getFileName());
        VideoPacketizer stubDepacketizer =
                PacketizerFactory.create(stubClient, new RtpVideoFrame(stubClient));
        stubDepacketizer.setParameterSets(movie.getAvcConfigBox().getSequenceParameterSets().get(0).array(),
                movie.getAvcConfigBox().getPictureParameterSets().get(0).array());
        Mp4Sample firstKFrame = findNearestKeyframe(samples, startMs);
        boolean start = false;
        long timestamp = 0, videoTs = 0;
        for (Mp4Sample sample : movie.getSamples()) {
            if (sample.isVideo()) {
                // A timestamp match turns the flag on and nothing turns it off, so copying starts
                // at the first video sample that has the key frame's time.
                if (firstKFrame.getTimestampMs() == sample.getTimestampMs()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Found sample " + sample + " closest to start position "
                                + startMs + " sec");
                    }
                    start = true;
                }
                if (start) {
                    if (sample.getTimestampMs() <= endMs) {
                        // The running total is added before the push, so the first frame is
                        // stamped with its own duration, e.g. 40 ms, rather than zero.
                        videoTs += sample.getDuration();
                        stubDepacketizer.push(nalBuilder.build(sample.getBytes(), videoTs, videoTs));
                        MediaFrame frame;
                        while ((frame = stubDepacketizer.poll()) != null) {
                            // Each frame's RTP timestamp is rebuilt from its millisecond time at
                            // the same 90 kHz rate the writer was given.
                            frame.setRtpTimestamp(TimeUtils.fromMillis(frame.getTimestamp(), 90_000));
                            writer.writeVideo((RtpVideoFrame) frame, null);
                        }
                    }
                }
            } else {
                if (start) {
                    if (sample.getTimestampMs() <= endMs) {
                        AudioDataChunk audioData = new AudioDataChunk(audioCodec, sample.getBytes(),
                                TimeUtils.fromMillis(timestamp, sampleRate), timestamp);
                        writer.writeAudio(audioData, null);
                        // Audio time advances after the write, so the first chunk is stamped 0.
                        timestamp += sample.getDuration();
                    }
                }
            }
        }
    }

    private void writeAudioOnly(Mp4Movie movie, Mp4Writer writer, Codec audioCodec,
            int sampleRate, int startMs, int endMs) throws IOException {
        long timestamp = 0;
        for (Mp4Sample sample : movie.getSamples()) {
            if (!sample.isVideo()) {
                // Both ends of the range are inclusive, and timestamps restart at 0 from the first
                // sample kept.
                if (sample.getTimestampMs() >= startMs) {
                    if (sample.getTimestampMs() <= endMs) {
                        AudioDataChunk audioData = new AudioDataChunk(audioCodec, sample.getBytes(),
                                TimeUtils.fromMillis(timestamp, sampleRate), timestamp);
                        writer.writeAudio(audioData, null);
                        timestamp += sample.getDuration();
                    }
                }
            }
        }
    }

    //Picks the key frame closest to the point, or the previously closest one if it lies past the point
    private Mp4Sample findNearestKeyframe(List<Mp4Sample> samples, int point) {
        // Expects a non-empty, time-sorted list, since get(0) throws on an empty one. With key
        // frames at 0, 2000 and 4000 ms and a point of 3500, the closest is 4000 and the one it
        // replaced is 2000; 4000 is not before the point, so 2000 is returned. For a point of 0,
        // both stay at 0 and 0 is returned.
        Mp4Sample bestKFrame = samples.get(0);
        Mp4Sample comparedKFrame = bestKFrame;
        long minMetrics = Math.abs(samples.get(0).getTimestampMs() - point);
        for (int i = 1; i < samples.size(); i++) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Sample with K-frame " + samples.get(i));
            }
            long metrics = Math.abs((long) samples.get(i).getTimestampMs() - point);
            if (metrics < minMetrics) {
                comparedKFrame = bestKFrame;
                bestKFrame = samples.get(i);
                minMetrics = metrics;
            }
        }
        return (bestKFrame.getTimestampMs() < point) ? bestKFrame : comparedKFrame;
    }

}
