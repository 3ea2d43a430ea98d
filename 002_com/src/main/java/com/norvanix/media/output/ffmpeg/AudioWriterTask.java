package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.codec.Codec2;

/**
 * Queued audio write; its ordering key is the chunk's sync time in milliseconds.
 */
public class AudioWriterTask extends WriterTask {

	private final AudioDataChunk audioDataChunk;
	
	public AudioWriterTask(OutputTaskWriter outputTaskWriter, AudioDataChunk audioDataChunk) {
		super(outputTaskWriter);
		this.audioDataChunk = audioDataChunk;
	}

	@Override
	public Codec2 getCodec() {
		return audioDataChunk.codec;
	}

	public byte[] getData() {
		return audioDataChunk.getBytes();
	}

	@Override
	public long getTimeInMS() {
		// Used by the recorder queues' comparators, so tasks for one writer are written in
		// ascending sync order.
		return audioDataChunk.sync;
	}

	public AudioDataChunk getAudioDataChunk() {
		return audioDataChunk;
	}

}
