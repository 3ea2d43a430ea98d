/*
 * Holds optional transcoder encoder settings for video and audio as boxed values, so a field that
 * was never set stays null instead of reading as zero. The @JsonIgnore checks tell whether the
 * whole config, or only its video or audio group, carries any value, and they count an empty
 * string the same as null. getVideoBitrate and setVideoBitrate share the bitrate field with
 * getBitrate and setBitrate, so writing through either name is seen through both.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.google.common.base.Strings;

import org.codehaus.jackson.annotate.JsonIgnore;

public class TranscoderEncoderConfig {
	/**
	 * Every field is nullable, and null means "not set" in the emptiness checks below.
	 */
	private Integer width;
	private Integer height;
	private Integer keyFrameInterval;
	private Integer fps;
	/**
	 * Video bitrate is stored here and is also exposed through the video-bitrate alias methods.
	 */
	private Long bitrate;
	/**
	 * type and watermark are counted as video settings by isEmptyVideoConfig and
	 * isNotEmptyVideoConfig.
	 */
	private String type;
	private String watermark;
	private Integer audioRate;
	private Integer audioBitrate;
	private String audioCodec;
	private Integer audioChannels;
	private String videoCodec;
	private Integer videoRate;

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getKeyFrameInterval() {
		return keyFrameInterval;
	}

	public void setKeyFrameInterval(Integer keyFrameInterval) {
		this.keyFrameInterval = keyFrameInterval;
	}

	public Integer getFps() {
		return fps;
	}

	public void setFps(Integer fps) {
		this.fps = fps;
	}
	
	public Long getBitrate() {
		return bitrate;
	}

	public void setBitrate(Long bitrate) {
		this.bitrate = bitrate;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getWatermark() {
		return watermark;
	}
	
	public void setWatermark(String watermark) {
		this.watermark = watermark;
	}

	public Integer getAudioRate() {
		return audioRate;
	}

	public void setAudioRate(Integer audioRate) {
		this.audioRate = audioRate;
	}

	public String getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(String audioCodec) {
		this.audioCodec = audioCodec;
	}

	public Integer getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(Integer audioChannels) {
		this.audioChannels = audioChannels;
	}

	public String getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(String videoCodec) {
		this.videoCodec = videoCodec;
	}

	public Integer getVideoRate() {
		return videoRate;
	}

	public void setVideoRate(Integer videoRate) {
		this.videoRate = videoRate;
	}

	public Integer getAudioBitrate() {
		return audioBitrate;
	}

	public void setAudioBitrate(Integer audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	/**
	 * Alias of {@link #getBitrate()}
	 */
	public Long getVideoBitrate() {
		// Same field as getBitrate, so setBitrate(800000L) makes this return 800000.
		return bitrate;
	}

	/**
	 * Alias of {@link #setBitrate(Long)}
	 */
	public void setVideoBitrate(Long bitrate) {
		this.bitrate = bitrate;
	}

	@JsonIgnore
	public boolean isEmpty() {
		// True only if every field is null or, for strings, empty; for example type="" with all
		// other fields null still counts as empty.
		return width == null && height == null && keyFrameInterval == null
				&& fps == null && bitrate == null && Strings.isNullOrEmpty(type)
				&& Strings.isNullOrEmpty(watermark) && audioRate == null
				&& audioChannels == null && audioBitrate == null
				&& Strings.isNullOrEmpty(audioCodec)
				&& Strings.isNullOrEmpty(videoCodec) && videoRate == null;
	}

	@JsonIgnore
	public boolean isEmptyVideoConfig() {
		// Checks the same video fields as isNotEmptyVideoConfig; videoRate is not among them, so a
		// config holding only videoRate is an empty video config while isEmpty returns false.
		return width == null && height == null && keyFrameInterval == null
				&& fps == null && bitrate == null && Strings.isNullOrEmpty(type)
				&& Strings.isNullOrEmpty(watermark)
				&& Strings.isNullOrEmpty(videoCodec);
	}

	@JsonIgnore
	public boolean isNotEmptyVideoConfig() {
		// The exact negation of isEmptyVideoConfig over the same eight fields, so the two always
		// return opposite results.
		return width != null || height != null || keyFrameInterval != null
				|| fps != null || bitrate != null|| !Strings.isNullOrEmpty(type)
						|| !Strings.isNullOrEmpty(watermark)
						|| !Strings.isNullOrEmpty(videoCodec);
	}

	@JsonIgnore
	public boolean isNotEmptyAudioConfig() {
		// Audio group: true as soon as any one of rate, channels, bitrate or a non-empty codec is
		// set.
		return audioRate != null || audioChannels != null || audioBitrate != null
				|| !Strings.isNullOrEmpty(audioCodec);
	}


	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("TranscoderEncoderConfig{");
		sb.append("width=").append(width);
		sb.append(", height=").append(height);
		sb.append(", keyFrameInterval=").append(keyFrameInterval);
		sb.append(", fps=").append(fps);
		sb.append(", bitrate=").append(bitrate);
		sb.append(", type='").append(type).append('\'');
		sb.append(", watermark='").append(watermark).append('\'');
		sb.append(", audioRate=").append(audioRate);
		sb.append(", audioBitRate=").append(audioBitrate);
		sb.append(", audioCodec='").append(audioCodec).append('\'');
		sb.append(", audioChannels=").append(audioChannels);
		sb.append(", videoCodec='").append(videoCodec).append('\'');
		sb.append(", videoRate=").append(videoRate);
		sb.append('}');
		return sb.toString();
	}
}
