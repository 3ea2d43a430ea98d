/*
 * Checked HTTP error exception whose constructors pass their arguments unchanged to Exception; the
 * no-argument form leaves message and cause null.
 */
package com.norvanix.server.http.errors;

public class HttpException extends Exception {

    public HttpException() {
    }

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }

    /**
     * The two flags control whether suppressed exceptions are kept and whether a stack trace is
     * recorded.
     */
    public HttpException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
