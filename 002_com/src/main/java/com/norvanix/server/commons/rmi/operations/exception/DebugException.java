/*
 * Checked exception whose only constructor requires a message.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class DebugException extends Exception {
    public DebugException(String message) {
        super(message);
    }
}
