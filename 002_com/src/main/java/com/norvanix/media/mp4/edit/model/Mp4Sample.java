package com.norvanix.media.mp4.edit.model;

import java.io.IOException;

/**
 * One sample of a parsed movie: where it lies in the file, its decode time and duration in the
 * track timescale. The bytes are read from the movie on first use and kept until released.
 */
public class Mp4Sample implements Comparable<Mp4Sample> {
	private final Mp4Movie movie;
	private final boolean video;
	private final long offset;
	private final long size;
	private final long timestampTicks;
	private final long durationTicks;
	private final long timescale;
	private final boolean syncSample;
	private byte[] bytes;

	Mp4Sample(Mp4Movie movie, boolean video, long offset, long size, long timestampTicks, long durationTicks,
			long timescale, boolean syncSample) {
		this.movie = movie;
		this.video = video;
		this.offset = offset;
		this.size = size;
		this.timestampTicks = timestampTicks;
		this.durationTicks = durationTicks;
		this.timescale = timescale;
		this.syncSample = syncSample;
	}

	public boolean isVideo() {
		return video;
	}

	public long getOffset() {
		return offset;
	}

	public long getSize() {
		return size;
	}

	public boolean isSyncSample() {
		return syncSample;
	}

	public boolean isKeyFrame() {
		return syncSample;
	}

	public long getDurationTicks() {
		return durationTicks;
	}

	/**
	 * @return decode time in milliseconds
	 */
	public int getTimestampMs() {
		// Multiplying before dividing keeps precision. For example, 48000 ticks at timescale 48000
		// gives 1000 ms. The result is cast to int.
		return (int) (timestampTicks * 1000 / timescale);
	}

	public int getTimestamp() {
		return getTimestampMs();
	}

	/**
	 * @return duration in milliseconds
	 */
	public int getDuration() {
		// For example, 1024 ticks at timescale 48000 gives 21 ms, because the fraction is
		// truncated.
		return (int) (durationTicks * 1000 / timescale);
	}

	public byte[] getBytes() throws IOException {
		// The first call reads the bytes through the movie. This throws IOException if the stream
		// has already passed this sample and it was never cached.
		if (bytes == null) {
			bytes = movie.read(this);
		}
		return bytes;
	}

	public byte[] getData() throws IOException {
		return getBytes();
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	boolean hasBytes() {
		return bytes != null;
	}

	@Override
	public int compareTo(Mp4Sample o) {
		// Orders samples by decode time in ms. Mp4Movie orders its list by file offset instead.
		return Long.compare(getTimestampMs(), o.getTimestampMs());
	}

	@Override
	public String toString() {
		return "Mp4Sample{" + (video ? "video" : "audio") + ", offset=" + offset + ", size=" + size
				+ ", timestampMs=" + getTimestampMs() + ", sync=" + syncSample + '}';
	}
}
