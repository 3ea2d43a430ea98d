/*
 * Checked exception thrown when an audio sink does not sync in time.
 */
package com.norvanix.media.vod.exception;

public class SinkNotReadyException extends Exception {
    public SinkNotReadyException() {
    }

    public SinkNotReadyException(String message) {
        super(message);
    }
}
