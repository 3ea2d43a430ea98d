/*
 * Abstract base for queued write work that pairs a target OutputTaskWriter with an optional
 * MediaProcessor. Subclasses supply the task time and codec.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.processing.MediaProcessor;
import com.norvanix.media.codec.AudioCodec;

public abstract class WriterTask {
    private OutputTaskWriter outputTaskWriter;
    private MediaProcessor mediaProcessor;

    /**
     * This constructor leaves the media processor null, so getMediaProcessor returns null for such
     * tasks.
     */
    public WriterTask(OutputTaskWriter outputTaskWriter) {
        this.outputTaskWriter = outputTaskWriter;
    }

    public WriterTask(OutputTaskWriter outputTaskWriter, MediaProcessor mediaProcessor) {
        this.outputTaskWriter = outputTaskWriter;
        this.mediaProcessor = mediaProcessor;
    }

    public MediaProcessor getMediaProcessor() {
        return mediaProcessor;
    }

    public OutputTaskWriter getOutputTaskWriter() {
        return outputTaskWriter;
    }

    abstract public long getTimeInMS();

    abstract public AudioCodec getCodec();

}
