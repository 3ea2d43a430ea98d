package com.norvanix.media.exception;

/**
 * Thrown when the remote SDP offers no audio codec that the local codec list has.
 */
public class NoCommonAudioCodecsException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoCommonAudioCodecsException(String message) {
        super(message);
    }
}
