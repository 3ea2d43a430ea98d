/*
 * Pairs a parsed TRAK box with the sample list built for it, passing the edit and media boxes
 * through from that TRAK.
 */
package com.norvanix.media.mp4.edit.model;

import com.norvanix.media.mp4.box.EditBox;
import com.norvanix.media.mp4.box.MediaBox;
import com.norvanix.media.mp4.box.TrakBox;

import java.util.List;

/**
 * A parsed TRAK box together with the samples its sample table describes.
 */
public class Mp4TrackBox {
	private final TrakBox trak;
	private final List<Mp4Sample> samples;

	public Mp4TrackBox(TrakBox trak, List<Mp4Sample> samples) {
		this.trak = trak;
		// The list is stored as given, so callers share the same instance.
		this.samples = samples;
	}

	public EditBox getEditBox() {
		return trak.getEdts();
	}

	public MediaBox getMediaBox() {
		return trak.getMdia();
	}

	public List<Mp4Sample> getSamples() {
		return samples;
	}
}
