/*
 * Checked exception whose constructors forward a message, a cause or both to Exception, plus the
 * form that also sets suppression and stack-trace writability; callers must catch or declare it.
 */
package com.norvanix.cdn.exception;

public class NodeNotFoundException extends Exception {

    public NodeNotFoundException() {
    }

    public NodeNotFoundException(String message) {
        super(message);
    }

    public NodeNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public NodeNotFoundException(Throwable cause) {
        super(cause);
    }

    public NodeNotFoundException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
