/*
 * Keeps the most recently set reference-counted frame, and every access to it happens under the
 * object's lock.
 */
package com.norvanix.media.mixer.video;

import com.norvanix.media.transcoder.DecoderResult;

/**
 * Holds a reference to the last frame set
 */
@Deprecated
public class FrameHolder {
    private DecoderResult frame;
    private String name;

    public FrameHolder(String name) {
        this.name = name;
    }

    public synchronized void setFrame(DecoderResult frame) {
        // Taking the new reference before dropping the old one keeps the count above zero when the
        // same frame is set again.
        frame.incrementRef();
        //Release the previously held frame
        if (this.frame != null) {
            this.frame.decrementRef();
        }
        this.frame = frame;
    }

    /**
     * Returns the frame without taking a reference for the caller.
     */
    public synchronized DecoderResult getFrame() {
        return frame;
    }

    public String getName() {
        return name;
    }

    public synchronized void releaseFrame() {
        if (frame != null) {
            frame.decrementRef();
            frame = null;
        }
    }
}
