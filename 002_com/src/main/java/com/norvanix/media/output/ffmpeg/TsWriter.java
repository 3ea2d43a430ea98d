/*
 * Streams an MPEG-TS file straight to disk. The constructor opens the file, registers a video
 * source and then an audio source for whichever configs are present, and calls writeTS. The base
 * Writer hands packetised bytes to output, which writes them to the file stream. Both tracks map
 * their timestamps through the shared TimestampOffset. The range of raw source times seen gives
 * the duration.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.output.mpegts.Source;
import com.norvanix.media.output.mpegts.Writer;
import com.norvanix.media.utils.TimestampOffset;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsWriter extends Writer implements IJavaWriter {

    private static final Logger log = LoggerFactory.getLogger(TsWriter.class);
    private final TimestampOffset tsShifter;
    private OutputStream outputStream;
    private short audioSourceId = -1;
    private short videoSourceId = -1;
    private long minSyncTime = 0;
    private long maxSyncTime = 0;

    public TsWriter(AudioConfig audioConfig, VideoConfig videoConfig, String filePath, TimestampOffset tsShifter) throws IOException {
        super();
        this.tsShifter = tsShifter;
        outputStream = Files.newOutputStream(Paths.get(filePath));

        // Ids are given out in order, so with both tracks video is 0 and audio is 1, and with
        // audio only audio is 0. An absent track keeps -1.
        short sourceId = 0;
        sources = new ArrayList<>();
        if (videoConfig != null) {
            sources.add(new Source(sourceId, (byte) 27));
            videoSourceId = sourceId;
            sourceId++;
        }
        if (audioConfig != null) {
            sources.add(new Source(sourceId, (byte) 15, audioConfig.getExtradata()));
            audioSourceId = sourceId;
        }

        writeTS();
    }

    @Override
    public void output(byte[] chunk) {
        try {
            outputStream.write(chunk);
        } catch (IOException e) {
            // Write errors are logged and passed on to the caller.
            log.warn("Failed to write segment", e);
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public long getDuration() {
        return maxSyncTime - minSyncTime;
    }

    @Override
    public void writeAudio(AudioDataChunk chunk) throws IOException {
        long timecode = tsShifter.mapTimestamp(chunk.sync);
        write(audioSourceId, chunk.getBytes(), timecode, -1, chunk.sync);
    }

    @Override
    public void writeVideo(H264AccessUnit frame) throws IOException {
        long timecode = tsShifter.mapTimestamp(frame.getSeqNumber());
        // Video passes the mapped time and that time minus 5 as its two timestamps, while audio
        // passes -1 as the second.
        write(videoSourceId, frame.getPayload(true), timecode, timecode - 5L, frame.getSeqNumber());
    }

    /**
     * Tracks the minimum and maximum raw times, with zero treated as an unset minimum. For
     * example, times 200, 100 and 300 leave min 100 and max 300, a duration of 200.
     */
    private void write(short sourceId, byte[] bytes, long timecode, long timecode2, long ts) {
        if (minSyncTime == 0 || ts < minSyncTime)
            minSyncTime = ts;
        if (ts > maxSyncTime)
            maxSyncTime = ts;
        input(sourceId, bytes, timecode, timecode2);
    }


    @Override
    public void close() throws IOException {
        outputStream.close();
    }
}
