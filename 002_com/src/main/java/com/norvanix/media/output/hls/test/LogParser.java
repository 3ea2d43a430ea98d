/*
 * Turns a text log into a list of writer tasks that can be replayed through an output writer.
 * parse reads the whole file and keeps only lines containing "Trying to add task". From fixed
 * space-separated token positions it reads a time and a media kind, and video lines also supply a
 * frame type name. Every task reuses the same static codecs, client and byte arrays, so tasks
 * differ only in time and frame type, with fixed payloads in place of logged media.
 */
package com.norvanix.media.output.hls.test;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.frame.video.nal.NalUnit;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriterTask;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.MediaClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;

public class LogParser {

    private final Path logPath;
    private static final Codec audioCodec = AACFactory.create(new AudioSettings());
    /**
     * One zero-filled buffer is handed to every audio chunk, so all audio tasks share the same
     * payload and differ only in their times.
     */
    private static final byte[] audioData = new byte[2048];
    private static final Codec videoCodec = new VideoCodec();
    private static final MediaClient client = new MockMediaClient("hls_log-parsing_client");
    private static byte[] iFrame = {(byte) 0x65, (byte) 0xb8, 0x00, 0x04, 0x00, 0x00, 0x08, (byte) 0xe4, (byte) 0xc5,
            0x00};
    private static byte[] pFrame = {(byte) 0x61, (byte) 0xe0, 0x00, 0x40, 0x00, (byte) 0x9c, (byte) 0x81, 0x1c,
            (byte) 0x33, 0x55};

    public LogParser(Path logPath) {
        this.logPath = logPath;
    }

    public List<WriterTask> parse() throws IOException {
        List<String> strings = Files.readAllLines(logPath);
        List<WriterTask> tasks = new ArrayList<>();
        for (String logString : strings) {
            if(logString.contains("Trying to add task")){
                // Tokens come from splitting on single spaces, so positions 10, 12 and 14 hold
                // only when the line layout matches exactly. A shorter line throws
                // ArrayIndexOutOfBoundsException, and a non-numeric token 10 throws
                // NumberFormatException; either one aborts the whole parse.
                String[] data = logString.split(" ");
                long duration = Long.parseLong(data[10]);
                if(data[12].equals("video")) {
                    // valueOf needs the exact FrameType constant name at token 14; any other text
                    // throws IllegalArgumentException and ends the parse.
                    tasks.add(wrapToVideoTask(duration, FrameType.valueOf(data[14])));
                } else {
                    tasks.add(wrapToAudioTask(duration));
                }
            }
        }
        return tasks;
    }

    private static AudioWriterTask wrapToAudioTask(long time) {
        // The same time goes into both time arguments of the chunk, and the first task argument is
        // null.
        return new AudioWriterTask(null, new AudioDataChunk(audioCodec,
                audioData, time, time));
    }

    private static VideoWriterTask wrapToVideoTask(long time, FrameType type) {
        H264AccessUnit au = new H264AccessUnit(client);
        // The logged time serves as both timestamp and sequence number, so two tasks logged with
        // the same time also share a sequence number.
        au.setTimestamp(time);
        au.setSeqNumber(time);
        byte[] data = null;
        switch (type) {
            case videoFrameKey:
                data = iFrame;
                break;
            case videoFrameDelta:
                data = pFrame;
                break;
        }
        // Key and delta frames get different fixed NAL arrays as header bytes. Those arrays are
        // static, so every video task of one type points at the same bytes.
        au.setHeader(new NalUnit(ChannelBuffers.wrappedBuffer(data)));
        return new VideoWriterTask(null, videoCodec, au);
    }
}
