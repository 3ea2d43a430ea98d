/*
 * Contract for a target that takes queued audio and video writer tasks, reports destruction,
 * accepts queue-size updates and by default names no streams.
 */
package com.norvanix.media.output.ffmpeg;

import java.util.Collections;
import java.util.List;

public interface OutputTaskWriter {

    boolean isDestroyed();

    void writeAudio(AudioWriterTask audioWriterTask) throws WriteException;

    void writeVideo(VideoWriterTask videoWriterTask) throws WriteException;

    void updateWriterQueueSize(int size);

    default List<String> getStreamsNames(){
        return Collections.emptyList();
    }
}
