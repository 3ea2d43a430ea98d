/*
 * Holds bookkeeping for one track: optional audio and video writers, key frame ids, chunk offsets
 * and sample sizes kept in the order they were added, plus a name, timescale and duration set by
 * callers.
 */
package com.norvanix.media.mp4;

import java.util.ArrayList;
import java.util.List;

public class TrackIndex {
	private AudioTrackWriter audioWriter = null;
	private VideoTrackWriter videoWriter = null;
	private final List<Long> keyFrames = new ArrayList<>();
	private final List<Long> chunkOffsets = new ArrayList<>();
	private final List<Long> sampleSizes = new ArrayList<>();
	private long totalSize = 0;
	private long timescale = 0;
	private long duration = 0;
	private String name = "";

	public TrackIndex(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public VideoTrackWriter getVideoWriter() {
		return videoWriter;
	}

	public void setVideoWriter(VideoTrackWriter videoTrackWriter) {
		videoWriter = videoTrackWriter;
	}

	public AudioTrackWriter getAudioWriter() {
		return audioWriter;
	}

	public void setAudioWriter(AudioTrackWriter audioTrackWriter) {
		audioWriter = audioTrackWriter;
	}

	public void addChunkOffset(long offset) {
		chunkOffsets.add(offset);
	}

	public void addKeyFrame(long frameId) {
		keyFrames.add(frameId);
	}

	/**
	 * Returns the internal list itself, so changes made through it alter the index.
	 */
	public List<Long> getChunkOffsets() {
		return chunkOffsets;
	}

	public List<Long> getKeyFrames() {
		return keyFrames;
	}

	/**
	 * Each size is also added to totalSize, so getTotalSize equals the sum of getSampleSizes as
	 * long as sizes are added only here. Example: adding 100 and then 250 gives 350.
	 */
	public void addSampleSize(long size) {
		sampleSizes.add(size);
		totalSize += size;
	}

	public List<Long> getSampleSizes() {
		return sampleSizes;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setTimescale(long timescale) {
		this.timescale = timescale;
	}

	public long getTimescale() {
		return timescale;
	}

	public long getDuration() {
		return duration;
	}

}
