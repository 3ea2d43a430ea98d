package com.norvanix.media.mp4.edit;

import com.norvanix.media.mp4.box.AbstractAtom;
import com.norvanix.media.mp4.box.MdatBox;
import com.norvanix.media.mp4.box.MoovBox;
import com.norvanix.media.mp4.box.UnknownBox;
import com.norvanix.media.mp4.edit.model.Mp4Movie;
import com.norvanix.media.mp4.edit.io.BoxInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads top-level boxes until mdat and builds a Mp4Movie from moov and the remaining stream.
 */
public class Mp4Parser {

	private Mp4Movie movie;
	
	public void parse(InputStream input) throws IOException {
		parse(input, false);
	}

	/**
	 * With allTracks every audio and video track is read, as in a recording of several streams.
	 */
	public void parse(InputStream input, boolean allTracks) throws IOException {
		
		int length;
		String type;
		
		BoxInputStream in = new BoxInputStream(input);

		MoovBox moov = null;
		MdatBox mdat = null;
		
		// Each box header is a 4-byte length then a four-character type.
		while(in.available() > 0) {
			
			length = AbstractAtom.readInt(in);
			type = AbstractAtom.readFourCc(in);
			
			switch(type) {
				case "moov": {
					moov = new MoovBox(in, length);
					break;
				}
				case "mdat": {
					mdat = new MdatBox(in, length);
					break;
				}
				default: {
					UnknownBox box = new UnknownBox(in, length);
				}
			}
			// Stops right after mdat, so moov must come before mdat; a file with moov at the end
			// fails below.
			if (mdat != null) {
				break;
			}
		}
		
		if (moov == null || mdat == null) {
			throw new RuntimeException("Failed to parse file, no MOOV or MDAT atoms");
		}
		
		// The stream is handed on still positioned inside the mdat data.
		this.movie = new Mp4Movie(moov, in, allTracks);
	}

	public Mp4Movie getMovie() {
		return movie;
	}
}
