/*
 * Callbacks for init and write failures; started defaults to a no-op.
 */
package com.norvanix.media.output.ffmpeg;

public interface FFOutputWriterListener {

    void initFailed(FFInitException e);

    void writeFailed(WriteException e);

    default void started() {
    }
}
