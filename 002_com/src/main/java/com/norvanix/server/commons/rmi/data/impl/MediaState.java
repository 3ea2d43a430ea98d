package com.norvanix.server.commons.rmi.data.impl;

import java.io.Serializable;

/**
 * State of the audio or video track of a stream.
 */
public class MediaState implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts false, so a default state means not muted; the setter can still store null.
     */
    private Boolean muted = false;

    public MediaState() {
    }

    public MediaState(Boolean muted) {
        this.muted = muted;
    }

    public Boolean getMuted() {
        return muted;
    }

    public void setMuted(Boolean muted) {
        this.muted = muted;
    }
}
