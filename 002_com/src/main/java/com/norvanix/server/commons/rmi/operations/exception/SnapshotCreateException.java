/*
 * Checked exception with bare, message and message-and-cause constructors, so a caught failure can
 * be chained beneath it.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class SnapshotCreateException extends Exception {
    public SnapshotCreateException() {
        super();
    }

    public SnapshotCreateException(String message) {
        super(message);
    }

    public SnapshotCreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
