/*
 * Unchecked exception for failures while writing output, carrying either a cause or a message.
 */
package com.norvanix.media.output.ffmpeg;

public class WriteException extends RuntimeException {
    public WriteException() {
        super();
    }

    public WriteException(Exception e) {
        super(e);
    }

    public WriteException(String message) {
        super(message);
    }
}
