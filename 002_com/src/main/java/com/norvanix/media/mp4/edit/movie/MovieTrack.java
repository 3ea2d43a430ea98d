package com.norvanix.media.mp4.edit.movie;

import com.norvanix.media.mp4.box.ChunkOffsets;
import com.norvanix.media.mp4.box.MediaHeaderAtom;
import com.norvanix.media.mp4.box.SampleDescriptionAtom;
import com.norvanix.media.mp4.box.TrakBox;
import com.norvanix.media.mp4.edit.model.TrackBox2;

import java.util.Collections;
import java.util.List;

/**
 * One audio or video track of a parsed movie: its boxes and its samples.
 */
public class MovieTrack {
	private final TrakBox trak;
	private final TrackBox2 trackBox;

	public MovieTrack(TrakBox trak, TrackBox2 trackBox) {
		this.trak = trak;
		this.trackBox = trackBox;
	}

	public TrakBox getTrak() {
		return trak;
	}

	public TrackBox2 getTrackBox() {
		return trackBox;
	}

	public List<TrackBox2> getTrackBoxes() {
		return Collections.singletonList(trackBox);
	}

	public ChunkOffsets getChunkOffsetBox() {
		return trak.getMdia().getMediaInformation().getStbl().getChunkOffsetBox();
	}

	public MediaHeaderAtom getMediaHeaderBox() {
		return trak.getMdia().getMediaHeader();
	}

	public SampleDescriptionAtom getSampleDescriptionBox() {
		return trak.getMdia().getMediaInformation().getStbl().getSampleDescription();
	}
}
