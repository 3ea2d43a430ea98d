/*
 * Checked exception with a bare and a message constructor, and none that takes a cause.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class CallStartupException extends Exception {
    public CallStartupException() {
        super();
    }

    public CallStartupException(String string) {
        super(string);
    }
}
