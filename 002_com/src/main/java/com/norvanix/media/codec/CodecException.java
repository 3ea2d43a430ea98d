package com.norvanix.media.codec;

/**
 * Thrown when a codec can not encode or decode, most often because it is not opened.
 */
public class CodecException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message stays null.
     */
    public CodecException() {
        super();
    }

    public CodecException(String message) {
        super(message);
    }
}
