package com.norvanix.media.mixer.streams;

/**
 * Buffering state of a mixer input: data is held back while BUFFERING and mixed once BUFFERED.
 */
public enum StreamBufferState {
    /**
     * poll() and poll(time) hand out no frames while the input is in this state.
     */
    BUFFERING,
    BUFFERED
}
