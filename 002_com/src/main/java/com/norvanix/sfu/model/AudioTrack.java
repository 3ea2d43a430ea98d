/*
 * Mutable description of one audio track with codec, bitrate, sample rate, channel count and
 * enabled flag, and its type preset to AUDIO.
 */
package com.norvanix.sfu.model;

import com.norvanix.routing.session.MediaType;

public class AudioTrack implements Track {

    private String trackId;
    /**
     * Preset to AUDIO for both constructors, though setType can replace it.
     */
    private MediaType type = MediaType.AUDIO;
    private String codecName;
    private long bitrate;
    private int sampleRate;
    private int channels;
    /**
     * Not set by the full constructor, so a new track starts disabled (false) until
     * setEnabled(true) is called.
     */
    private boolean enabled;

    /**
     * Leaves every field except type at its Java default, null or zero, until setters fill it.
     */
    public AudioTrack() {
	}

	public AudioTrack(String trackId, String codecName, long bitrate,
			int sampleRate, int channels) {
		super();
		this.trackId = trackId;
		this.codecName = codecName;
		this.bitrate = bitrate;
		this.sampleRate = sampleRate;
		this.channels = channels;
	}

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

    public long getBitrate() {
        return bitrate;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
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
