package com.norvanix.media.processing.error;

/**
 * Thrown when a stream can not be added to a media processor, for example when it needs
 * transcoding that the settings disable.
 */
public class ProcessingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * This is unchecked, so code that adds streams need not declare or catch it.
     */
    public ProcessingException(String message) {
        super(message);
    }
}
