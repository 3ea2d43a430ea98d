/*
 * Checked exception built with no details, a message, or a message and underlying cause, for
 * callers to declare or catch.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class FormatNotSupportedException extends Exception {
    public FormatNotSupportedException() {
        super();
    }

    public FormatNotSupportedException(String message) {
        super(message);
    }

    public FormatNotSupportedException(String message, Throwable cause) { super(message, cause); }
}
