package com.norvanix.media.mixerimpl.session;

import com.norvanix.media.mixer.stream.TimedData;

/**
 * Audio frame with stream id
 */
public class ByteAudioFrame implements TimedData<byte[]> {
	/**
	 * Gain percent is divided by this scale, e.g. 150 becomes 1.5 and 50 becomes 0.5.
	 */
	public static final float GAIN_SCALE = 100.0f;
	/**
	 * The timestamp doubles as the sync time and is rewritten when the frame is buffered.
	 */
	public long timestamp = -1; // MS
	/**
	 * The constructor stores the given array without copying it, so later writes to that array
	 * change this frame.
	 */
	public byte[] data;
	public String id;
	public String name;
	public boolean silent;
	/**
	 * Software gain of the originating stream, applied to the samples before mixing.
	 * 1.0 = unity (no change).
	 */
	public float gain = 1.0f;

	/**
	 * Creates audio frame with stream id
	 */
	public ByteAudioFrame(long ts, byte[] data, String id, String name) {
		// This overwrites the -1 default, so a frame built here has the caller's timestamp even
		// when that is -1.
		this.timestamp = ts;
		this.data = data;
		this.id = id;
		this.name = name;
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public long getSyncTime() {
		return timestamp;
	}

	@Override
	public void setSyncTime(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * getName returns the id field and getTag returns the name field. Code that keys by stream id
	 * should use getName.
	 */
	@Override
	public String getName() {
		return id;
	}

	@Override
	public String getTag() {
		return name;
	}

	/**
	 * Returns the software gain to apply to this frame's samples.
	 *
	 * @return gain factor (1.0 = unity)
	 */
	public float getGain() {
		return gain;
	}

	/**
	 * Sets the software gain from a percentage value.
	 *
	 * @param percent gain percentage, where 100 = unity
	 */
	public void setGain(final int percent) {
		// Integer percent becomes a float factor. Zero mutes the frame, and the result is not
		// clamped.
		this.gain = percent / GAIN_SCALE;
	}

}
