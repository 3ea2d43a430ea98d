/*
 * Groups tracks under one id and is itself a Track, so groups can nest; members are kept in a
 * HashMap keyed by string.
 */
package com.norvanix.sfu.model;

import java.util.HashMap;
import java.util.Map;

public class TrackGroup implements Track {

	private String trackId;
    /**
     * Enabled by default, unlike AudioTrack and VideoTrack, which start disabled.
     */
    private boolean enabled = true;
    /**
     * Starts as an empty map; setTracks replaces the reference, and null is accepted.
     */
    private Map<String, Track> tracks = new HashMap<>();

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Map<String, Track> getTracks() {
		return tracks;
	}

	public void setTracks(Map<String, Track> tracks) {
		this.tracks = tracks;
	}

}
