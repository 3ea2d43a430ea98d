/*
 * Base for a unit of work handed to an OutputTaskWriter: the base keeps the target writer, while
 * subclasses supply the codec of their data and a time in milliseconds.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec.Codec;

public abstract class WriterTask {

    private OutputTaskWriter outputTaskWriter;

    public WriterTask(OutputTaskWriter outputTaskWriter) {
        this.outputTaskWriter = outputTaskWriter;
    }

    public OutputTaskWriter getOutputTaskWriter() {
        return outputTaskWriter;
    }

    public abstract long getTimeInMS();

    public abstract Codec getCodec();
}
