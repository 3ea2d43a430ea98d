/*
 * Names a stream and holds its tracks and its string-keyed custom metadata.
 */
package com.norvanix.sfu.model;

import java.util.List;
import java.util.Map;

public class StreamDescriptor {

    private String name;
    private List<Track> tracks;
    private Map<String, String> custom;

    public StreamDescriptor() {
	}

	/**
	 * Stores the given list and map references as they are, so later changes the caller makes to
	 * them show through the getters.
	 */
	public StreamDescriptor(String name, List<Track> tracks,
			Map<String, String> custom) {
		this.name = name;
		this.tracks = tracks;
		this.custom = custom;
	}

	public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }

    public Map<String, String> getCustom() {
        return custom;
    }

    public void setCustom(Map<String, String> custom) {
        this.custom = custom;
    }

}
