/*
 * Parses an MP4 from a file path or a stream and turns its tracks into AudioTrack and VideoTrack
 * objects. Tracks are built once in the constructor, after parsing, and the same list is returned
 * on every call. The stream is kept in a field and left open after parsing, and only close()
 * closes it.
 */
package com.norvanix.media.mp4.track;

import com.norvanix.media.mp4.container.Container2;
import com.norvanix.media.mp4.container.Track2;
import com.norvanix.media.mp4.parser.Mp4Parser;
import com.norvanix.media.mp4.parser.model.Movie2;
import com.norvanix.media.mp4.parser.model.MovieTrack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Mp4Container implements Container2 {

    private final Movie2 movie;
    /**
     * Filled only by buildTracks, in the movie's track order; tracks that VideoTrack rejects are
     * left out.
     */
    private final List<Track2> tracks = new ArrayList<>(2);
    private InputStream input;

    public Mp4Container(final String file) throws IOException {
        input = new BufferedInputStream(new FileInputStream(new File(file)));
        Mp4Parser parser = new Mp4Parser();
        parser.parse(input);
        movie = parser.getMovie();
        buildTracks();
    }

    public Mp4Container(final InputStream input) throws IOException {
        Mp4Parser parser = new Mp4Parser();
        // A stream without mark support is wrapped in a BufferedInputStream, which supports mark
        // and reset, before it is parsed.
        if (!input.markSupported()) {
            this.input = new BufferedInputStream(input);
        } else {
            this.input = input;
        }
        parser.parse(this.input);
        movie = parser.getMovie();
        buildTracks();
    }

    private void buildTracks() {
        for (MovieTrack track : movie.getTracks()) {
            // Any track that has no audio sample entry is treated as video. VideoTrack then
            // rejects it if its handler type is not "vide", and such tracks are skipped.
            if (track.getSampleDescription().getAudioEntry() != null) {
                // An IllegalArgumentException from AudioTrack is not caught here and aborts
                // construction.
                tracks.add(new AudioTrack(track));
            } else {
                try {
                    tracks.add(new VideoTrack(track));
                } catch (IllegalArgumentException e) {
                    // Not a video track (subtitle, text, timecode, hint...); skip it.
                }
            }
        }
    }

    @Override
    public List<Track2> getTracks() {
        return tracks;
    }

    @Override
    public void close() throws IOException {
        if (input != null) {
            input.close();
        }
    }
}
