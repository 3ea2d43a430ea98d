/*
 * Unchecked exception carrying an optional message, so callers need not declare it.
 */
package com.norvanix.media.vod.exception;

public class StreamException extends RuntimeException {
    public StreamException() {}

    public StreamException(String message) {
        super(message);
    }
}
