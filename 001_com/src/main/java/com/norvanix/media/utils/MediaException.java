/*
 * Unchecked exception, built with or without a message, so callers need not declare it.
 */
package com.norvanix.media.utils;

public class MediaException extends RuntimeException {

	public MediaException() {
        super();
    }

    public MediaException(String message) {
        super(message);
    }

}
