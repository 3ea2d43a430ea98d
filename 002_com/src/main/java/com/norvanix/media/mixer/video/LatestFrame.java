/*
 * Holds the most recent decoded frame for one id under a lock, taking a reference on each frame it
 * stores and releasing the frame it replaces or clears.
 */
package com.norvanix.media.mixer.video;

import com.norvanix.media.transcoder.DecoderResult;

@Deprecated
public class LatestFrame {
    private DecoderResult frame;
    private String id;

    public LatestFrame(String id) {
        this.id = id;
    }

    public synchronized void setFrame(DecoderResult result) {
        // Taking the new reference before releasing the old one keeps a frame alive when the same
        // frame is set twice in a row.
        result.incrementRef();
        if (frame != null) {
            frame.decrementRef();
        }
        this.frame = result;
    }

    public synchronized DecoderResult getFrame() {
        // Returned without taking a reference, and null until a frame is set or after clear.
        return frame;
    }

    public String getId() {
        return id;
    }

    public synchronized void clear() {
        if (frame != null) {
            frame.decrementRef();
        }
        frame = null;
    }
}
