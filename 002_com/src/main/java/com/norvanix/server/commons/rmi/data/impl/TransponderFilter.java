/*
 * Carries RTMP transponder parameters such as stream name, URL, frame size, frame rate, key-frame
 * interval and sound flags, with several fields seeded from Settings values. Any JSON property
 * that has no matching setter lands in the options map through Jackson's any-setter. getOptions
 * writes those entries back out flat through the any-getter, and getOptionAsString reads them as
 * text. Transponder and TransponderStartup extend this class without adding fields.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.ITransponderOptions;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

public class TransponderFilter implements ITransponderOptions {

    private String mediaSessionId;
	private String streamName;
	private String rtmpUrl;
	/**
	 * These defaults are read from Settings when each instance is constructed; a setter then
	 * overrides them for that instance only.
	 */
	private String rtmpFlashVersion = Settings.RTMP_FLASH_VER_SUBSCRIBER.getValue();
    private String rtmpTransponderStreamNamePrefix = Settings.RTMP_TRANSPONDER_STREAM_NAME_PREFIX.getValue();
	/**
	 * Primitive fields read as 0 or false when never set, so unlike the encoder config there is no
	 * "unset" state.
	 */
	private int width;
	private int height;
	private int fps;
	private int keyFrameInterval;
	private int rtmpTransponderKframeInterval = Settings.RTMP_TRANSPONDER_KFRAME_INTERVAL.getValue();
	private boolean muted;
	private boolean soundEnabled;
	private boolean rtmpTransponderForceKframeInterval = Settings.RTMP_TRANSPONDER_FORCE_KFRAME_INTERVAL.getValue();
	private boolean rtmpTransponderFullUrl = Settings.RTMP_TRANSPONDER_FULL_URL.getValue();
	/**
	 * Collects unknown JSON properties; never null unless replaced through setOptions(Map).
	 */
	private Map<String, Object> options = new HashMap<String, Object>();


    public String getMediaSessionId() {
        return mediaSessionId;
    }

    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    @Override
	public String getStreamName() {
		return streamName;
	}
	
	@Override
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	@Override
	public String getRtmpUrl() {
		return rtmpUrl;
	}

	@Override
	public void setRtmpUrl(String rtmpUrl) {
		this.rtmpUrl = rtmpUrl;
	}

	public String getRtmpFlashVersion() {
		return rtmpFlashVersion;
	}


    public void setRtmpFlashVersion(String rtmpFlashVersion) {
		this.rtmpFlashVersion = rtmpFlashVersion;
	}

	public String getRtmpTransponderStreamNamePrefix() {
		return rtmpTransponderStreamNamePrefix;
	}

	public void setRtmpStreamNamePrefix(String rtmpTransponderStreamNamePrefix) {
        this.rtmpTransponderStreamNamePrefix = rtmpTransponderStreamNamePrefix;
    }

    @Override
	public int getWidth() {
		return width;
	}

	@Override
	public void setWidth(int width) {
		this.width = width;
	}

	public int getFps() {
		return fps;
	}

	public void setFps(int fps) {
		this.fps = fps;
	}

	public int getKeyFrameInterval() {
		return keyFrameInterval;
	}

	public void setKeyFrameInterval(int keyFrameInterval) {
		this.keyFrameInterval = keyFrameInterval;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getRtmpTransponderKframeInterval() {
		return rtmpTransponderKframeInterval;
	}

	public void setRtmpKframeInterval(int rtmpTransponderKframeInterval) {
		this.rtmpTransponderKframeInterval = rtmpTransponderKframeInterval;
	}

	@Override
	public boolean isMuted() {
		return muted;
	}

	@Override
	public void setMuted(boolean muted) {
		this.muted = muted;
	}
	
	@Override
	public boolean isSoundEnabled() {
		return soundEnabled;
	}
	
	@Override
	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public boolean isRtmpTransponderForceKframeInterval() {
		return rtmpTransponderForceKframeInterval;
	}
	
	public void setRtmpForceKframeInterval(boolean rtmpTransponderForceKframeInterval) {
		this.rtmpTransponderForceKframeInterval = rtmpTransponderForceKframeInterval;
	}
	
	public boolean isRtmpTransponderFullUrl() {
		return rtmpTransponderFullUrl;
	}

	public void setRtmpTransponderFullUrl(boolean rtmpTransponderFullUrl) {
		this.rtmpTransponderFullUrl = rtmpTransponderFullUrl;
	}

	/**
	 * Returns the field itself, so changes made by a caller go straight into this object; Jackson
	 * writes each entry as a top-level property.
	 */
	@JsonAnyGetter
	public Map<String, Object> getOptions() {
		return options;
	}

	@SuppressWarnings("unused")
	@JsonAnySetter
	public void setOptions(String key, Object value) {
		options.put(key, value);
	}
	
	@SuppressWarnings("unused")
	@JsonAnySetter
	public void setOptions(Map<String, Object> options) {
		this.options = options;
	}

	public String getOptionAsString(String key, String defaultValue) {
		// Boolean values come back as "true" or "false", Strings come back unchanged, and anything
		// else (for example an Integer 5) or a missing key gives defaultValue.
		Object value = options.get(key);
		if (value instanceof Boolean) {
			value = String.valueOf(value);
		}
		
		return value != null && value instanceof String ? (String)value : defaultValue;
	}
}
