package com.norvanix.sfu.model;

import java.util.HashMap;
import java.util.Map;

public class TrackGroup implements Track2 {

	private String trackId;
    private boolean enabled = true;
    private Map<String, Track2> tracks = new HashMap<>();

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

	public Map<String, Track2> getTracks() {
		return tracks;
	}

	public void setTracks(Map<String, Track2> tracks) {
		this.tracks = tracks;
	}

}
