package com.norvanix.media.mp4;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.mp4.box.Mp4aBox;
import com.norvanix.media.mp4.box.SampleToChunkAtom;
import com.norvanix.media.mp4.box.SmhdBox;
import com.norvanix.media.mp4.box.TimeToSampleBox;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Serializes an Audio track to a file.
 *
 */
public class AudioTrackWriter extends AbstractTrackWriter {
	/**
	 * Samples are appended at the end of this file, so its current length is the offset of the
	 * next sample.
	 */
	private RandomAccessFile file;
	private int sampleRate;
	private int channels;

	/**
	 * Constructs an AudioTrackWriter.
	 * 
	 * @param file      A RandomAccessFile instance where data will be serialized.
	 * @param timescale The timescale used for the movie.
	 */
	public AudioTrackWriter(RandomAccessFile file, long timescale) {
		this(file, timescale, 1);
	}

	/**
	 * Constructs an AudioTrackWriter.
	 * 
	 * @param file an instance of RandomAccessFile where data will be serialized
	 * @param timescale the timescale used for the movie
	 * @param trackId the track identifier
	 */
	public AudioTrackWriter(RandomAccessFile file, long timescale, int trackId) {
		super(trackId);
		this.file = file;
		// Sample deltas and timestamps are in this timescale, and getScaledDuration divides by it,
		// so it must not be zero.
		this.timescale = timescale;

		movie.getMedia().getMediaInformation().addBox(new SmhdBox());
	}

	@Override
	public void finish() {
		// The base class builds the header and edit list first; the sound-specific fields below
		// are set on top of that.
		super.finish();

		movie.getTrackHeader().setVolume(0);
		
		movie.getMedia().getHandler().setComponentSubtype("soun");
		movie.getMedia().getHandler().setComponentName("SoundHandler");

		// Sample rate and channel count come from the first chunk; if no chunk was written they
		// stay zero.
		movie.getMedia().getMediaInformation()
				.getSampleTable().getSampleDescription().setMp4aEntry(new Mp4aBox());
		
		movie.getMedia().getMediaInformation().getSampleTable()
				.getSampleDescription().getMp4aEntry().setSampleRate(sampleRate);
		
		movie.getMedia().getMediaInformation().getSampleTable()
				.getSampleDescription().getMp4aEntry().setChannelCount((short) channels);
		
		// One sample per chunk, matching the one offset recorded per writeSample call.
		movie.getMedia().getMediaInformation().getSampleTable().getSampleToChunk()
				.getEntryList().add(new SampleToChunkAtom.SampleToChunkEntry(1, 1, 1));
	}

	public void writeSample(AudioDataChunk chunk) throws IOException {
		long delta = 0;

		// The first chunk gets a delta of zero and fixes the start time and codec parameters;
		// later chunks store the gap since the previous one.
		if (lastTimestamp != -1)  {
			delta = chunk.timecode - lastTimestamp;
		} else {
			firstTimestamp = chunk.timecode;
            sampleRate = chunk.codec.getSampleRate();
            channels = chunk.codec.getChannels();
		}
		
		lastTimestamp = chunk.timecode;
		
		addSampleDelta(delta);
		addSampleSize(chunk.data.readableBytes());
		// The offset is read before the write, so it points at the start of the bytes written
		// next.
		addChunkOffset(file.length());
		
		// Only the readable bytes are written, matching the size recorded above.
		file.write(chunk.data.array(), chunk.data.arrayOffset() + chunk.data.readerIndex(),
				chunk.data.readableBytes());
	}

	private void addSampleDelta(long delta) {
		TimeToSampleBox.SttsEntry entry = new TimeToSampleBox.SttsEntry(1, (int) delta);
		movie.getMedia().getMediaInformation().getSampleTable().getTimeToSample().getEntryList().add(entry);
	}

	private void addSampleSize(long size) {
		movie.getMedia().getMediaInformation().getSampleTable().getSampleSizeAtom().getEntrySizes().add(size);
	}

	private void addChunkOffset(long offset) {
		movie.getMedia().getMediaInformation().getSampleTable().getChunkOffsetAtom().getOffsetList().add(offset);
	}

}
