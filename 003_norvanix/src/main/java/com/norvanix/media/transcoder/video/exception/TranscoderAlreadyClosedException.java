package com.norvanix.media.transcoder.video.exception;

import com.norvanix.media.transcoder.TranscoderException;

/**
 * Thrown when a transcoder is used after close().
 */
public class TranscoderAlreadyClosedException extends TranscoderException {

    /**
     * A fixed id keeps serialized instances readable while the class shape stays the same.
     */
    private static final long serialVersionUID = 1L;

    public TranscoderAlreadyClosedException() {
        super("Transcoder already closed");
    }
}
