/*
 * Writes the moov box: a header whose size field sums the 8-byte header, the movie header when
 * set, and every track, followed by those children in that order.
 */
package com.norvanix.media.mp4.atom;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Movie box (moov): the movie header and the tracks.
 */
public class MovieBox extends Atom {
    private MovieHeaderAtom movieHeader;
    private final List<TrackBox> tracks = new ArrayList<>();

    public MovieBox() {
        super(AtomTypes.MOVIE);
    }

    public void setMovieHeader(MovieHeaderAtom movieHeader) {
        this.movieHeader = movieHeader;
    }

    /**
     * The list itself is returned, so tracks added to it are sized and written with this box.
     */
    public List<TrackBox> getTracks() {
        return tracks;
    }

    @Override
    public void write(RandomAccessFile file) throws IOException {
        file.writeInt(getSize());
        file.write(getTypeBytes());
        if (movieHeader != null) {
            movieHeader.write(file);
        }
        for (TrackBox track : tracks) {
            track.write(file);
        }
    }

    @Override
    public int getSize() {
        // Must count exactly what write emits, because the size is written before any child.
        int size = 8;
        if (movieHeader != null) {
            size += movieHeader.getSize();
        }
        for (TrackBox track : tracks) {
            size += track.getSize();
        }
        return size;
    }
}
