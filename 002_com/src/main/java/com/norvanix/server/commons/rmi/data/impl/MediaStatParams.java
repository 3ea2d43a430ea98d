/*
 * Holds one statistics snapshot for a media session: its id, a time value and named numeric
 * samples.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IMediaStatParams;

import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStatParams extends Context implements IMediaStatParams {

	private String mediaSessionId;
	/**
	 * A LinkedHashMap keeps the samples in the order they were put, and the map starts empty
	 * rather than null.
	 */
	private Map<String, Number> samples = new LinkedHashMap<String, Number>();
	private long time;

	public MediaStatParams() {
	}

	/**
	 * time is a Long unboxed into a primitive long, so passing null throws NullPointerException.
	 */
	public MediaStatParams(String mediaSessionId, Long time) {
		this.mediaSessionId = mediaSessionId;
		this.time = time;
	}


	@Override
	public String getMediaSessionId() {
		return mediaSessionId;
	}

	@Override
	public void setMediaSessionId(String mediaSessionId) {
		this.mediaSessionId = mediaSessionId;
	}

	@Override
	public Map<String, Number> getSamples() {
		return samples;
	}

	@Override
	public void setSamples(Map<String, Number> samples) {
		this.samples = samples;
	}

	@Override
	public long getTime() {
		return time;
	}

	/**
	 * Requires exactly the same class and compares only time, session id and samples, ignoring the
	 * inherited Context fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MediaStatParams that = (MediaStatParams) o;

		if (time != that.time) return false;
		if (!mediaSessionId.equals(that.mediaSessionId)) return false;
		return samples.equals(that.samples);

	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, combined by multiplying by 31; the long time is
		// folded into an int by XORing its high and low 32 bits.
		int result = mediaSessionId.hashCode();
		result = 31 * result + samples.hashCode();
		result = 31 * result + (int) (time ^ (time >>> 32));
		return result;
	}

}
