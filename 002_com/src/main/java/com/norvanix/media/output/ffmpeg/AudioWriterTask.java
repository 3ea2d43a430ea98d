/*
 * Writer task that carries one audio chunk and an optional stream name. The chunk's sync value is
 * the task time that orders writer queues.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.codec.Codec;

public class AudioWriterTask extends WriterTask {

	private final AudioDataChunk audioDataChunk;
	/**
	 * Stays null when the two-argument constructor is used.
	 */
	private String streamName;
	
	public AudioWriterTask(OutputTaskWriter outputTaskWriter, AudioDataChunk audioDataChunk) {
		super(outputTaskWriter);
		this.audioDataChunk = audioDataChunk;
	}

	/**
	 * Task of one stream of a writer that records several streams.
	 */
	public AudioWriterTask(OutputTaskWriter outputTaskWriter, AudioDataChunk audioDataChunk, String streamName) {
		this(outputTaskWriter, audioDataChunk);
		this.streamName = streamName;
	}

	public String getStreamName() {
		return streamName;
	}

	@Override
	public Codec getCodec() {
		return audioDataChunk.codec;
	}

	public byte[] getData() {
		return audioDataChunk.getBytes();
	}

	@Override
	public long getTimeInMS() {
		// The chunk's sync value is returned as milliseconds, and every WriterTask priority queue
		// sorts on it.
		return audioDataChunk.sync;
	}

	public AudioDataChunk getAudioDataChunk() {
		return audioDataChunk;
	}

}
