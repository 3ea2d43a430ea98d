/*
 * Wraps one track's TRAK box together with its Mp4TrackBox; the getters walk down from the TRAK
 * through the media, media information and sample table boxes on each call instead of keeping
 * them.
 */
package com.norvanix.media.mp4.edit.movie;

import com.norvanix.media.mp4.box.ChunkOffsets;
import com.norvanix.media.mp4.box.MediaHeaderAtom;
import com.norvanix.media.mp4.box.SampleDescriptionAtom;
import com.norvanix.media.mp4.box.TrakBox;
import com.norvanix.media.mp4.edit.model.Mp4TrackBox;

import java.util.Collections;
import java.util.List;

/**
 * One audio or video track of a parsed movie: its boxes and its samples.
 */
public class MovieTrack {
	private final TrakBox trak;
	private final Mp4TrackBox trackBox;

	public MovieTrack(TrakBox trak, Mp4TrackBox trackBox) {
		this.trak = trak;
		this.trackBox = trackBox;
	}

	public TrakBox getTrak() {
		return trak;
	}

	public Mp4TrackBox getTrackBox() {
		return trackBox;
	}

	/**
	 * Returns a one-element immutable list holding the single track box.
	 */
	public List<Mp4TrackBox> getTrackBoxes() {
		return Collections.singletonList(trackBox);
	}

	public ChunkOffsets getChunkOffsetBox() {
		// If getMdia, getMediaInformation or getStbl returns null, this chain throws
		// NullPointerException; the same holds for the other getters.
		return trak.getMdia().getMediaInformation().getStbl().getChunkOffsetBox();
	}

	public MediaHeaderAtom getMediaHeaderBox() {
		return trak.getMdia().getMediaHeader();
	}

	public SampleDescriptionAtom getSampleDescriptionBox() {
		return trak.getMdia().getMediaInformation().getStbl().getSampleDescription();
	}
}
