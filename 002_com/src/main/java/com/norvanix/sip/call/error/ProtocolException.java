/*
 * Checked exception for SIP message protocol errors; each constructor passes its message and cause
 * straight to Exception.
 */
package com.norvanix.sip.call.error;

/**
 * SIP message protocol error
 */
public class ProtocolException extends Exception {
    public ProtocolException() {
    }

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProtocolException(Throwable cause) {
        super(cause);
    }

    /**
     * Lets callers turn off suppressed exceptions and skip capturing the stack trace.
     */
    public ProtocolException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
