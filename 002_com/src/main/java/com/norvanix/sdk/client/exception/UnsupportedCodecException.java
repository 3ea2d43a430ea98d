/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.norvanix.sdk.client.exception;

public class UnsupportedCodecException extends RuntimeException {

    public UnsupportedCodecException(String message) {
        super(message);
    }
}
