/*
 * Writes audio and video samples into an MPEG-TS file through the inherited Writer muxer. The
 * constructor opens the file, registers a video source and then an audio source for whichever
 * configs are non-null, and only then calls writeTS. Each sample's timestamp is mapped through the
 * shared RelativeTimestamp into a PTS before it goes to input. The raw, unmapped timestamps set
 * the range that getDuration reports. output writes each byte array handed to it straight to the
 * file stream and turns an IOException into an UncheckedIOException.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.output.mpegts.Source;
import com.norvanix.media.output.mpegts.Writer;
import com.norvanix.media.rtp.frame.video.impl.RtpVideoFrame;
import com.norvanix.media.utils.RelativeTimestamp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes audio and video to an MPEG-TS file
 */
public class TsWriter extends Writer implements IJavaWriter {
    private static final Logger log = LoggerFactory.getLogger(TsWriter.class);

    private final RelativeTimestamp tsShifter;
    private OutputStream outputStream;

    private short audioSourceId = -1;
    private short videoSourceId = -1;

    private long minSyncTime = 0;
    private long maxSyncTime = 0;

    public TsWriter(AudioConfig audioConfig, VideoConfig videoConfig, String path, RelativeTimestamp tsShifter) throws IOException {
        this.tsShifter = tsShifter;
        this.outputStream = Files.newOutputStream(Paths.get(path));
        this.sources = new ArrayList<>();
        // Source ids are assigned in order, so video gets 0 when present and audio takes the next
        // id; with no video config, audio gets 0, and an absent track keeps -1.
        short index = 0;
        if (videoConfig != null) {
            Source source = new Source(index, (byte) 27);
            sources.add(source);
            videoSourceId = index;
            index++;
        }

        if (audioConfig != null) {
            Source source = new Source(index, (byte) 15, audioConfig.getExtradata());
            sources.add(source);
            audioSourceId = index;
        }
        // writeTS runs only after the source list is complete, so it sees every registered track.
        writeTS();
    }

    /**
     * A write failure is logged and passed on to the caller.
     */
    @Override
    public void output(byte[] data) {
        try {
            outputStream.write(data);
        } catch (IOException e) {
            log.warn("Failed to write segment", e);
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public long getDuration() {
        // The duration uses raw sample timestamps rather than mapped PTS values; for example,
        // samples at 1000 and 4000 give 3000.
        return maxSyncTime - minSyncTime;
    }

    @Override
    public void writeAudio(AudioDataChunk chunk, String streamName) throws IOException {
        long pts = tsShifter.mapTimestamp(chunk.timestamp);
        // Audio passes -1 as the DTS, while the raw chunk timestamp still updates the duration
        // range.
        write(audioSourceId, chunk.getData(), pts, -1L, chunk.timestamp);
    }

    @Override
    public void writeVideo(RtpVideoFrame frame, String streamName) throws IOException {
        long pts = tsShifter.mapTimestamp(frame.getTimestamp());
        // Video uses the frame data from getData(true) and sets the DTS 5 below the mapped PTS.
        write(videoSourceId, frame.getData(true), pts, pts - 5, frame.getTimestamp());
    }

    private void write(short src, byte[] data, long pts, long dts, long timestamp) {
        // A minSyncTime of 0 means unset, so the first sample sets it and later samples only lower
        // it.
        if (minSyncTime == 0 || timestamp < minSyncTime) minSyncTime = timestamp;
        if (timestamp > maxSyncTime) maxSyncTime = timestamp;
        input(src, data, pts, dts);
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }
}
