/*
 * Checked exception, created either without details or with a single message string.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class MixerConflictException extends Exception {

    public MixerConflictException() {
        super();
    }

    public MixerConflictException(String string) {
        super(string);
    }
}
