/*
 * Holds a session id, a stream name and recording start data, along with inherited Context fields.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IStreamInfoParams;

public class StreamInfo extends Context implements IStreamInfoParams {

	private String mediaSessionId;

	private String name;

	private Long samplingTime;

	private Long recordTimestamp;

	private Boolean recordStarted = false;

	@Override
	public String getMediaSessionId() {
		return mediaSessionId;
	}

	@Override
	public void setMediaSessionId(String mediaSessionId) {
		this.mediaSessionId = mediaSessionId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Long getSamplingTime() {
		return samplingTime;
	}

	@Override public Long getRecordTimestamp() { return recordTimestamp; }

	/**
	 * The only place that sets samplingTime and recordStarted. Storing the timestamp also marks
	 * recording as started and stamps samplingTime with the current wall-clock millis, even when
	 * the timestamp passed is null. Before the first call, samplingTime is null and recordStarted
	 * is false.
	 */
	@Override public void setRecordTimestamp(Long recordTimestamp) {
		this.recordTimestamp = recordTimestamp;
		this.recordStarted = true;
		this.samplingTime = System.currentTimeMillis();
	}

	@Override public Boolean getRecordStarted() {
		return recordStarted;
	}
}
