/*
 * Mutable per-frame state carried in a frame's opaque slot: stream name, desktop flag, highlight,
 * text overlay alignment and active flag. BaseLayout reads it from each frame and sets only the
 * highlight. The no-argument constructor leaves the name and alignment null and both flags false.
 */
package com.norvanix.media.mixer.video.presentation;

import com.norvanix.media.mixerimpl.session.TextOverlay;

public class FrameState {

    private String streamName;
    private boolean desktop;
    private boolean highlighted = false;
    private TextOverlay alignment;
    private boolean active = false;
    
    public FrameState() {
    }

    public FrameState(String streamName, boolean desktop) {
        this.streamName = streamName;
        this.desktop = desktop;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(final String streamName) {
        this.streamName = streamName;
    }

    /**
     * BaseLayout clears this on every frame before setting it on the main desktop frame.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean getHighlighted() {
        return highlighted;
    }

    public boolean getDesktop() {
        return desktop;
    }

    public void setDesktop(final boolean desktop) {
        this.desktop = desktop;
    }

    public TextOverlay getAlignment() {
        return alignment;
    }

    public void setAlignment(TextOverlay alignment) {
        this.alignment = alignment;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
