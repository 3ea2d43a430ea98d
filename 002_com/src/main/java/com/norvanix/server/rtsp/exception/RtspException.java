/*
 * A checked exception for RTSP errors; each constructor hands its arguments unchanged to the
 * matching Exception constructor.
 */
package com.norvanix.server.rtsp.exception;

/**
 * Rtsp exception
 *
 */
public class RtspException extends Exception{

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

    /**
     * Lets callers switch off suppressed-exception recording and stack-trace capture, both
     * standard Exception options.
     */
    public RtspException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
