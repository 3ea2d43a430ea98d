/*
 * Mutable description of one video track with codec, resolution, frame rate, bitrate and enabled
 * flag, and its type preset to VIDEO.
 */
package com.norvanix.sfu.model;

import com.norvanix.routing.session.MediaType;

/**
 * Only the implicit no-arg constructor exists, so every value except type must be filled in
 * through the setters.
 */
public class VideoTrack implements Track {

    private String trackId;
    /**
     * Preset to VIDEO, though setType can replace it.
     */
    private MediaType type = MediaType.VIDEO;
    private String codecName;
    /**
     * Width, height and frame rate stay 0 until set, and the setters do not check their range.
     */
    private int width;
    private int height;
    private int frameRate;
    private long bitrate;
    /**
     * Starts false, so a new track is disabled until setEnabled(true) is called.
     */
    private boolean enabled;

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getCodecName() {
        return codecName;
    }

    public void setCodecName(String codecName) {
        this.codecName = codecName;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public long getBitrate() {
        return bitrate;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

	public MediaType getType() {
		return type;
	}

	public void setType(MediaType type) {
		this.type = type;
	}

}
