/*
 * Checked exception for transcoder failures, with constructors taking a message, a cause, both, or
 * neither.
 */
package com.norvanix.media.transcoder;

public class TranscoderException extends Exception {
    public TranscoderException() {
    }

    public TranscoderException(String message) {
        super(message);
    }

    public TranscoderException(String message, Throwable cause) {
        super(message, cause);
    }

    public TranscoderException(Throwable cause) {
        super(cause);
    }
}
