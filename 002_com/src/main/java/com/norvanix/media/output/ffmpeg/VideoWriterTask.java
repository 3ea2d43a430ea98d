/*
 * Wraps one video frame bound for an OutputTaskWriter, together with its codec and, for writers
 * that record several streams, a stream name. The frame is held either as an AbstractDepacketizer
 * or as a MediaFrame, depending on the constructor used, and getTimeInMS reads whichever is
 * present. setFrame lets a later stage, such as segment shaping, replace the depacketizer in
 * place.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.rtp.frame.MediaFrame;

public class VideoWriterTask extends WriterTask {

    private Codec codec;
    /**
     * Null when the task is built from a MediaFrame; it can be swapped later through setFrame.
     */
    private AbstractDepacketizer frame;
    private String streamName;
    private MediaFrame mediaFrame;

    public VideoWriterTask(OutputTaskWriter outputTaskWriter, Codec codec, AbstractDepacketizer frame) {
        super(outputTaskWriter);
        this.codec = codec;
        this.frame = frame;
    }

    /**
     * Task of one stream of a writer that records several streams.
     */
    public VideoWriterTask(OutputTaskWriter outputTaskWriter, Codec codec, AbstractDepacketizer frame, String streamName) {
        this(outputTaskWriter, codec, frame);
        this.streamName = streamName;
    }

    /**
     * Task of one stream of a writer that records several streams from media frames
     * (JavaMultipleFileOutputWriter); the frame is read back with getMediaFrame.
     */
    public VideoWriterTask(OutputTaskWriter outputTaskWriter, Codec codec, MediaFrame mediaFrame, String streamName) {
        super(outputTaskWriter);
        this.codec = codec;
        this.mediaFrame = mediaFrame;
        this.streamName = streamName;
    }

    public MediaFrame getMediaFrame() {
        return mediaFrame;
    }

    public String getStreamName() {
        return streamName;
    }

    @Override
    public Codec getCodec() {
        return codec;
    }

    @Override
    public long getTimeInMS() {
        // Uses the depacketizer's sequence number whenever one is set, and falls back to the media
        // frame's timestamp only when frame is null.
        return frame != null ? frame.getSeqNumber() : mediaFrame.getTimestamp();
    }

    public AbstractDepacketizer getFrame() {
        return frame;
    }

    public void setFrame(AbstractDepacketizer frame) {
        this.frame = frame;
    }
}
