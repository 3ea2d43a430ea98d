/*
 * Checked exception, created either bare or with one message string; it has no cause constructor.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class SoundFileNotFoundException extends Exception {

    public SoundFileNotFoundException() {
        super();
    }

    public SoundFileNotFoundException(String string) {
        super(string);
    }
}
