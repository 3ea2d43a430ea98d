/*
 * An unchecked exception that carries only a message.
 */
package com.norvanix.media.error;

public class MediaException extends RuntimeException {

    public MediaException(String message) {
        super(message);
    }
}
