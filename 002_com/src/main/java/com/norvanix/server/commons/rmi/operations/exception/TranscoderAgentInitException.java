/*
 * Checked exception raised with no details or with a message, and without a constructor for
 * chaining causes.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class TranscoderAgentInitException extends Exception {
    public TranscoderAgentInitException() {
        super();
    }

    public TranscoderAgentInitException(String message) {
        super(message);
    }
}
