/*
 * Copies all tracks of an MP4 into a new mp4parser Movie and rebuilds it with DefaultMp4Builder,
 * writing the container to an output file channel.
 */
package com.norvanix.media.mp4.test;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.junit.Test;

public class Mp4CopyTest {

    @Test
    public void copyMovie() throws IOException {
        DefaultMp4Builder mp4Builder = new DefaultMp4Builder();
        Movie in = MovieCreator.build("C:\\sample.mp4");
        Movie copy = new Movie();

        for(Track track : in.getTracks()) {
            // The same Track objects are added to the copy, in the input's order.
            copy.addTrack(track);
        }

        Container out = mp4Builder.build(copy);

        FileOutputStream fos = new FileOutputStream("C:\\output.mp4");
        FileChannel fc = fos.getChannel();
        out.writeContainer(fc);
    }
}
