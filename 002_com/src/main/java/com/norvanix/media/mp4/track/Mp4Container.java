/*
 * Parses an MP4 from a file or a stream and exposes its tracks as AudioTrack and VideoTrack
 * objects through the container interface. The file constructor and the one-argument stream
 * constructor expose at most one audio track, followed by one video track. With allTracks, every
 * track the movie holds is wrapped in MOOV order. The input stays open after parsing until close,
 * and the container closes it.
 */
package com.norvanix.media.mp4.track;

import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.media.mp4.edit.Mp4Parser;
import com.norvanix.media.mp4.edit.model.Mp4Movie;
import com.norvanix.media.mp4.edit.movie.MovieTrack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Mp4Container implements com.norvanix.media.mp4.container.Mp4Container {
    private final Mp4Movie movie;
    private final List<BaseTrack> tracks;
    private InputStream input;

    public Mp4Container(String file) throws IOException {
        this.tracks = new ArrayList<>(2);
        input = new BufferedInputStream(new FileInputStream(new File(file)));
        Mp4Parser parser = new Mp4Parser();
        parser.parse(input);
        this.movie = parser.getMovie();
        buildTracks(false);
    }

    public Mp4Container(InputStream in) throws IOException {
        this(in, false);
    }

    /**
     * With allTracks every audio and video track is exposed, as in a recording of several streams.
     */
    public Mp4Container(InputStream in, boolean allTracks) throws IOException {
        this.tracks = new ArrayList<>(2);
        Mp4Parser parser = new Mp4Parser();
        // A stream without mark support is wrapped in a BufferedInputStream, which has it, before
        // parsing.
        if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        }
        input = in;
        parser.parse(input, allTracks);
        this.movie = parser.getMovie();
        buildTracks(allTracks);
    }

    private void buildTracks(boolean allTracks) {
        if (allTracks) {
            // in MOOV order; Mp4Movie holds only "vide" and "soun" tracks
            for (MovieTrack track : movie.getTracks()) {
                boolean video = "vide".equalsIgnoreCase(track.getTrackBox().getMediaBox().getHandler().getComponentSubtype());
                // Any track not marked vide becomes an AudioTrack, whose constructor throws for a
                // handler other than soun.
                tracks.add(video ? new VideoTrack(track) : new AudioTrack(track));
            }
            return;
        }
        if (movie.getAudioTrack() != null) {
            tracks.add(new AudioTrack(movie.getAudioTrack()));
        }
        if (movie.getVideoTrack() != null) {
            tracks.add(new VideoTrack(movie.getVideoTrack()));
        }
    }

    @Override
    public List<Mp4Track> getTracks() {
        // This is a read-only view for the interface, while getTrackList hands out the modifiable
        // list itself.
        return Collections.unmodifiableList(tracks);
    }

    /**
     * @return the tracks with their ids and names (tnam), in the order of getTracks
     */
    public List<BaseTrack> getTrackList() {
        return tracks;
    }

    /**
     * @return the movie duration from the movie header, in milliseconds
     */
    public long getDurationInMs() {
        // The header's seconds are truncated to whole milliseconds: 12.3456 gives 12345.
        return (long) (movie.getDuration() * 1000);
    }

    @Override
    public void close() throws IOException {
        if (input != null) {
            input.close();
        }
    }
}
