/*
 * Checked exception whose four constructors pass any message and cause straight to Exception,
 * adding no state or behaviour.
 */
package com.norvanix.media.rtp.recorder.errors;

public class RecorderException extends Exception {

    public RecorderException() {
    }

    public RecorderException(String message) {
        super(message);
    }

    public RecorderException(String message, Throwable cause) {
        super(message, cause);
    }


    public RecorderException(Throwable cause) {
        super(cause);
    }
}
