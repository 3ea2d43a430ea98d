package com.norvanix.media.mp4.track;

import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.mp4.edit.Mp4Parser;
import com.norvanix.media.mp4.edit.model.Movie2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a whole MP4 up front and exposes at most one audio and one video track, audio first.
 */
public class Mp4Container implements com.norvanix.media.mp4.container.Mp4Container {
    private final Movie2 movie;
    private final List<Mp4Track> tracks;
    private InputStream input;

    public Mp4Container(String file) throws IOException {
        this.tracks = new ArrayList<>(2);
        // The opened stream stays referenced until close(); if parsing throws, the constructor
        // fails and nothing closes it.
        input = new BufferedInputStream(new FileInputStream(new File(file)));
        Mp4Parser parser = new Mp4Parser();
        parser.parse(input);
        this.movie = parser.getMovie();
        buildTracks();
    }

    public Mp4Container(InputStream in) throws IOException {
        this.tracks = new ArrayList<>(2);
        Mp4Parser parser = new Mp4Parser();
        // Streams without mark/reset are wrapped, so the parser always receives a mark-capable
        // stream.
        if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        }
        input = in;
        parser.parse(input);
        this.movie = parser.getMovie();
        buildTracks();
    }

    private void buildTracks() {
        if (movie.getAudioTrack() != null) {
            tracks.add(new AudioTrack(movie.getAudioTrack()));
        }
        if (movie.getVideoTrack() != null) {
            tracks.add(new VideoTrack(movie.getVideoTrack()));
        }
    }

    @Override
    public List<Mp4Track> getTracks() {
        return tracks;
    }

    @Override
    public void close() throws IOException {
        // Closes the stream passed in by the caller too, since that stream (or its wrapper) is
        // held here.
        if (input != null) {
            input.close();
        }
    }
}
