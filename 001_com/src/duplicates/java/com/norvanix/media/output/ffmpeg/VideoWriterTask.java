/*
 * Queue item that carries one media frame, its codec and an optional stream name to a target
 * OutputTaskWriter. Its time comes from the frame timestamp, and the frame can be swapped after
 * construction.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.processing.MediaProcessor;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.rtp.frame.MediaFrame;

public class VideoWriterTask extends WriterTask {
    private AudioCodec codec;
    private MediaFrame frame;
    private String streamName;

    public VideoWriterTask(OutputTaskWriter targetWriter, AudioCodec codec, MediaFrame frame, MediaProcessor mediaProcessor) {
        this(targetWriter, codec, frame, null, mediaProcessor);
    }

    public VideoWriterTask(OutputTaskWriter targetWriter, AudioCodec codec, MediaFrame frame, String streamName, MediaProcessor mediaProcessor) {
        super(targetWriter, mediaProcessor);
        this.codec = codec;
        this.frame = frame;
        this.streamName = streamName;
    }

    /**
     * The null here selects the four-argument constructor, so both the stream name and the media
     * processor end up null.
     */
    public VideoWriterTask(OutputTaskWriter targetWriter, AudioCodec codec, MediaFrame frame) {
        this(targetWriter, codec, frame, null);
    }

    @Override
    public AudioCodec getCodec() {
        return codec;
    }

    public String getStreamName() {
        return streamName;
    }

    public MediaFrame getFrame() {
        return frame;
    }

    public void setFrame(MediaFrame frame) {
        this.frame = frame;
    }

    @Override
    public long getTimeInMS() {
        // Reads the timestamp of the current frame, so calling setFrame changes the value returned
        // here.
        return frame.getTimestamp();
    }
}
