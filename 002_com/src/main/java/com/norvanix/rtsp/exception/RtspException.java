/*
 * Checked exception for RTSP failures. Each constructor hands its message, cause and, in the last,
 * the suppression and writable-stack-trace flags to Exception unchanged.
 */
package com.norvanix.rtsp.exception;

public class RtspException extends Exception {
    public RtspException() {
        super();
    }

    public RtspException(String message) {
        super(message);
    }

    public RtspException(String message, Throwable cause) {
        super(message, cause);
    }

    public RtspException(Throwable cause) {
        super(cause);
    }

    public RtspException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
