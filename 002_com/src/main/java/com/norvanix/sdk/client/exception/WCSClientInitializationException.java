/*
 * A checked exception with a message and an optional cause, so callers must catch or declare it.
 */
package com.norvanix.sdk.client.exception;

public class WCSClientInitializationException extends Exception {

    public WCSClientInitializationException(String error) {
        super(error);
    }

    public WCSClientInitializationException(String error, Throwable cause) {
        super(error, cause);
    }
}
