package com.norvanix.media.codec;

/**
 * Thrown when a codec is used after close().
 */
public class CodecAlreadyClosedException extends CodecException {

    private static final long serialVersionUID = 1L;

    /**
     * Extends CodecException, so handlers of CodecException catch this as well.
     */
    public CodecAlreadyClosedException() {
        super("Codec already closed");
    }
}
