/*
 * Checked exception with compact bare and message constructors and no cause-taking one.
 */
package com.norvanix.server.commons.rmi.operations.exception;

public class TransponderNotFoundException extends Exception {

    public TransponderNotFoundException() { super(); }

    public TransponderNotFoundException(String message) { super(message); }
}
