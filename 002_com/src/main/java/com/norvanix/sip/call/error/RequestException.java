/*
 * Checked exception whose constructors only forward a message, cause and suppression flags to
 * Exception, adding no state of their own.
 */
package com.norvanix.sip.call.error;

public class RequestException extends Exception {
    public RequestException() {
    }

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestException(Throwable cause) {
        super(cause);
    }

    /**
     * Passing false for writableStackTrace skips stack capture.
     */
    public RequestException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
