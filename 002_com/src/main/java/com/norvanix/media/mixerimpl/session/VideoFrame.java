/*
 * Wraps a YUVFrame with its stream id and name plus mixer-side flags. The timestamp is copied from
 * the frame once at construction and then moved by setSyncTime, so re-timing in the buffer leaves
 * the YUVFrame's own time unchanged. getName returns the id and getTag returns the name.
 */
package com.norvanix.media.mixerimpl.session;

import com.norvanix.media.mixer.stream.TimedData;
import com.norvanix.sdk.media.YUVFrame;

public class VideoFrame implements TimedData<YUVFrame> {
	public YUVFrame frame;
	private long timestamp;
	public String streamId;
	public String streamName;
	/**
	 * Set by VideoStream to its buffered duration, only when debug mode and stream-name display
	 * are both on.
	 */
	public long displayTime = 0;
	/**
	 * Overwritten by VoiceActivityFilter on each poll; true until then.
	 */
	public boolean voiceActive = true;
	/**
	 * False for a screen-sharing source; the video mixer marks such frames as desktop.
	 */
	public boolean camera = true;

	public VideoFrame(YUVFrame frame, String streamId, String streamName) {
		this.frame = frame;
		this.streamId = streamId;
		this.streamName = streamName;
		// Copied once; later setSyncTime calls change only this field.
		timestamp = frame.getSyncTime();
	}

	@Override
	public YUVFrame getData() {
		return frame;
	}

	@Override
	public long getSyncTime() {
		return timestamp;
	}

	@Override
	public void setSyncTime(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String getName() {
		return streamId;
	}

	@Override
	public String getTag() {
		return streamName;
	}
}
