/*
 * Checked exception that carries only a detail message, with no cause.
 */
package com.norvanix.media.error2;

public class MediaException extends Exception {

    public MediaException(String detailMessage) {
        super(detailMessage);
    }
}
