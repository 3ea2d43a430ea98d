/*
 * Checked exception that extends Exception directly rather than LicenseCheckException, so catch
 * blocks for license-check failures do not catch it. All five constructors simply forward to
 * Exception.
 */
package com.norvanix.server.license.manager.exception;

public class MonotonicCheckFailed extends Exception {
    public MonotonicCheckFailed() {
        super();
    }

    public MonotonicCheckFailed(String message) {
        super(message);
    }

    public MonotonicCheckFailed(String message, Throwable cause) {
        super(message, cause);
    }

    public MonotonicCheckFailed(Throwable cause) {
        super(cause);
    }

    public MonotonicCheckFailed(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
