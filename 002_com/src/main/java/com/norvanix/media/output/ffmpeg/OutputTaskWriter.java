/*
 * A sink for audio and video writer tasks that also receives the current writer queue size.
 */
package com.norvanix.media.output.ffmpeg;

public interface OutputTaskWriter {

    boolean isDestroyed();

    void writeAudio(AudioWriterTask task) throws WriteException;

    void writeVideo(VideoWriterTask task) throws WriteException;

    void updateWriterQueueSize(int writerQueueSize);
}
