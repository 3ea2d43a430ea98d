/*
 * Checked exception whose five constructors hand the message, cause and suppression and
 * stack-trace flags straight to Exception, so callers must catch or declare it.
 */
package com.norvanix.sdp.error;

public class SdpProcessingException extends Exception {
    public SdpProcessingException() {
    }
    public SdpProcessingException(String message) {
        super(message);
    }
    public SdpProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
    public SdpProcessingException(Throwable cause) {
        super(cause);
    }
    public SdpProcessingException(String message, Throwable cause,
        boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
