/*
 * Checked exception that carries an error message, an underlying cause or both, passing each
 * argument straight to Exception.
 */
package com.norvanix.server.http.errors;

/**
 * Хранит причину ошибки
 */
public class HttpCauseException extends Exception {
    public HttpCauseException(String message) {
        super(message);
    }

    public HttpCauseException(String message, Throwable cause) {
        super(message, cause);
    }

    public HttpCauseException(Throwable cause) {
        super(cause);
    }

    /**
     * The two flags let the caller turn off suppressed exceptions and stack-trace capture for this
     * instance.
     */
    public HttpCauseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
