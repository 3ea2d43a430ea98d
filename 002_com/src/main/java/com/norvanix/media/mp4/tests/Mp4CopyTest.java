/*
 * Loads an MP4 through the mp4parser library's MovieCreator, adds each of its tracks to a new
 * Movie, and writes that movie with DefaultMp4Builder to a second file, so the tracks are remuxed
 * without any decoding.
 */
package com.norvanix.media.mp4.tests;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

public class Mp4CopyTest {

	@Test
	public void copyMovie() throws IOException {
		
		DefaultMp4Builder mp4b = new DefaultMp4Builder();
		Movie m = MovieCreator.build("C:\\sample.mp4");
		Movie m2 = new Movie();
		
		for (Track t : m.getTracks()) {
			m2.addTrack(t);
		}
		mp4b.build(m2).writeContainer(new FileOutputStream("C:\\output.mp4").getChannel());
	}
}
