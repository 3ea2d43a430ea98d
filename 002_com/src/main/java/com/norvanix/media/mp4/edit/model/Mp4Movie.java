package com.norvanix.media.mp4.edit.model;

import com.norvanix.media.mp4.box.AvcConfigBox;
import com.norvanix.media.mp4.box.MoovBox;
import com.norvanix.media.mp4.box.SampleTableBox;
import com.norvanix.media.mp4.box.SampleToChunkAtom;
import com.norvanix.media.mp4.box.TimeToSampleBox;
import com.norvanix.media.mp4.box.TrakBox;
import com.norvanix.media.mp4.edit.io.BoxInputStream;
import com.norvanix.media.mp4.edit.movie.MovieTrack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A parsed MP4 movie: the first audio and the first video track of the MOOV box (or, for a
 * recording of several streams, every audio and video track), and all their samples in file
 * order. Sample bytes are read from the stream that follows MOOV; the stream only goes forward, so
 * samples passed on the way to a later one are kept until they are released.
 */
public class Mp4Movie {
	private final MoovBox moov;
	private final BoxInputStream in;
	private final List<Mp4Sample> samples = new ArrayList<>();
	/**
	 * This is the index in samples of the next sample the stream has not passed. It only moves
	 * forward.
	 */
	private int cursor;
	private MovieTrack audioTrack;
	private MovieTrack videoTrack;
	private final List<MovieTrack> tracks = new ArrayList<>();

	public Mp4Movie(MoovBox moov, BoxInputStream in) {
		this(moov, in, false);
	}

	public Mp4Movie(MoovBox moov, BoxInputStream in, boolean allTracks) {
		this.moov = moov;
		this.in = in;
		for (TrakBox trak : moov.getTraks()) {
			if (trak.getMdia() == null || trak.getMdia().getHandler() == null) {
				continue;
			}
			String handler = trak.getMdia().getHandler().getComponentSubtype();
			// Only "vide" and "soun" handlers are used. Tracks with any other handler, or with no
			// mdia or handler, are skipped.
			boolean video = "vide".equalsIgnoreCase(handler);
			if (!video && !"soun".equalsIgnoreCase(handler)) {
				continue;
			}
			// The first track of each kind is always taken. Later ones are taken only when
			// allTracks is set.
			boolean first = video ? videoTrack == null : audioTrack == null;
			if (!first && !allTracks) {
				continue;
			}
			List<Mp4Sample> trackSamples = buildSamples(trak, video);
			MovieTrack track = new MovieTrack(trak, new Mp4TrackBox(trak, trackSamples));
			// Extra tracks go into tracks and samples only, so getAudioTrack and getVideoTrack
			// always return the first track of their kind.
			if (first && video) {
				videoTrack = track;
			} else if (first) {
				audioTrack = track;
			}
			tracks.add(track);
			samples.addAll(trackSamples);
		}
		// Sorting every track's samples by file offset lets read() walk the forward-only stream
		// once.
		samples.sort(Comparator.comparingLong(Mp4Sample::getOffset));
	}

	private List<Mp4Sample> buildSamples(TrakBox trak, boolean video) {
		SampleTableBox stbl = trak.getMdia().getMediaInformation().getStbl();
		long timescale = trak.getMdia().getMediaHeader().getTimescale();
		long[] sizes = stbl.getSampleSize().getSampleSizes();
		long[] chunkOffsets = stbl.getChunkOffsetBox().getChunkOffsets();
		List<SampleToChunkAtom.SampleToChunkEntry> stsc = stbl.getSampleToChunk().getEntryList();

		long[] durations = new long[sizes.length];
		int n = 0;
		for (TimeToSampleBox.SttsEntry entry : stbl.getTimeToSample().getEntryList()) {
			// stts entries expand to one delta per sample. For example, entries (3, 1024) and (1,
			// 512) give 1024, 1024, 1024, 512. Counts beyond the number of sizes are ignored, and
			// samples with no entry keep duration 0.
			for (int k = 0; k < entry.getCount() && n < durations.length; k++) {
				durations[n++] = entry.getDelta();
			}
		}
		// without a sync sample box every sample is a sync sample
		Set<Integer> sync = null;
		if (stbl.getSyncSample() != null) {
			sync = new HashSet<>(stbl.getSyncSample().getSampleNumbers());
		}

		List<Mp4Sample> result = new ArrayList<>(sizes.length);
		int sample = 0;
		long time = 0;
		for (int e = 0; e < stsc.size(); e++) {
			long firstChunk = stsc.get(e).getFirstChunk();
			// stsc first-chunk numbers are 1-based. An entry covers chunks up to the one before
			// the next entry's first chunk, and the last entry runs to the final chunk. For
			// example, entries at 1 and 4 with 5 chunks cover chunks 1-3 and 4-5.
			long lastChunk = e + 1 < stsc.size() ? stsc.get(e + 1).getFirstChunk() - 1 : chunkOffsets.length;
			for (long chunk = firstChunk; chunk <= lastChunk && chunk <= chunkOffsets.length; chunk++) {
				// Converts the 1-based chunk number to an array index.
				long offset = chunkOffsets[(int) chunk - 1];
				for (long k = 0; k < stsc.get(e).getSamplesPerChunk() && sample < sizes.length; k++) {
					// stss sample numbers are 1-based, hence sample + 1.
					boolean isSync = sync == null || sync.contains(sample + 1);
					result.add(new Mp4Sample(this, video, offset, sizes[sample], time, durations[sample], timescale, isSync));
					// Samples within a chunk are contiguous. A chunk at offset 1000 with sizes 200
					// and 300 puts its samples at 1000 and 1200.
					offset += sizes[sample];
					time += durations[sample];
					sample++;
				}
			}
		}
		return result;
	}

	/**
	 * Reads the bytes of a sample from the stream. Samples between the stream position and the
	 * wanted one are read into their own cache on the way.
	 */
	synchronized byte[] read(Mp4Sample wanted) throws IOException {
		// Samples passed on the way are read now, because the stream cannot return to them later.
		while (cursor < samples.size() && samples.get(cursor).getOffset() < wanted.getOffset()) {
			Mp4Sample passed = samples.get(cursor++);
			// Samples already cached, or lying behind the stream position, are skipped rather than
			// read.
			if (!passed.hasBytes() && passed.getOffset() >= in.getPosition()) {
				passed.setBytes(readAt(passed));
			}
		}
		// The stream cannot go back. A sample behind it that was never cached can no longer be
		// read.
		if (wanted.getOffset() < in.getPosition()) {
			throw new IOException("Sample at offset " + wanted.getOffset() + " has already been passed, stream is at "
					+ in.getPosition());
		}
		return readAt(wanted);
	}

	private byte[] readAt(Mp4Sample sample) throws IOException {
		// Skipping the gap keeps in.getPosition() equal to the file offset of the next byte.
		in.skip(sample.getOffset() - in.getPosition());
		// The size is cast to int, so one sample has to fit in an int-sized array.
		byte[] data = new byte[(int) sample.getSize()];
		if (in.read(data, 0, data.length) < data.length) {
			throw new IOException("Unexpected end of stream reading sample at offset " + sample.getOffset());
		}
		return data;
	}

	public MoovBox getMoovBox() {
		return moov;
	}

	public MovieTrack getAudioTrack() {
		return audioTrack;
	}

	public MovieTrack getVideoTrack() {
		return videoTrack;
	}

	/**
	 * @return the audio and video tracks read, in MOOV order
	 */
	public List<MovieTrack> getTracks() {
		return tracks;
	}

	public boolean hasAudio() {
		return audioTrack != null;
	}

	public boolean hasVideo() {
		return videoTrack != null;
	}

	/**
	 * @return movie duration in seconds, from the movie header
	 */
	public double getDuration() {
		if (moov.getMvhd() == null || moov.getMvhd().getTimescale() == 0) {
			return 0;
		}
		// Example: a duration of 90000 at timescale 1000 gives 90.0 s.
		return (double) moov.getMvhd().getDuration() / moov.getMvhd().getTimescale();
	}

	public AvcConfigBox getAvcConfigBox() {
		// Precondition: hasVideo() is true and the track has an avc1 entry.
		return videoTrack.getSampleDescriptionBox().getAvc1().getAvcc();
	}

	/**
	 * @return samples of both tracks in file order
	 */
	public List<Mp4Sample> getSamples() {
		return samples;
	}
}
