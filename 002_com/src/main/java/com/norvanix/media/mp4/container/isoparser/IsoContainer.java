/*
 * Opens an MP4 file through mp4parser and exposes its audio and video tracks. The constructor
 * builds a Movie from a file data source. It wraps each 'soun' track in AudioMp4Track and each
 * 'vide' track in VideoMp4Track, and drops tracks with any other handler. The data source stays
 * open for the life of the container and is released only by close.
 */
package com.norvanix.media.mp4.container.isoparser;

import com.norvanix.media.mp4.container.Mp4Container;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IsoContainer implements Mp4Container {

    private final Movie movie;
    private final DataSource dataSource;
    private final List<Mp4Track> tracks;

    public IsoContainer(String path) throws FormatNotSupportedException, IOException {
        // A setting chooses between the heap-based and the plain file data source; both read the
        // same path.
        this.dataSource = Settings.VOD_MP4_CONTAINER_ISOPARSER_HEAP_DATASOURCE.getValue() ? new FileDataSourceViaHeapImpl(new File(path)) : new FileDataSourceImpl(new File(path));
        // Stays false if building the movie or any track constructor throws, so the finally block
        // closes the source only on failure; on success the caller owns it through close.
        boolean built = false;
        try {
        movie = MovieCreator.build(dataSource);
        tracks = new ArrayList<Mp4Track>(movie.getTracks().size());
        for (Track track : movie.getTracks()) {
            String handler = track.getHandler();
            if (handler.equalsIgnoreCase("soun")) {
                tracks.add(new AudioMp4Track(track));
            } else if (handler.equalsIgnoreCase("vide")) {
                // The video track needs the path because it reads its AVC config from the file a
                // second time.
                tracks.add(new VideoMp4Track(track, path));
            }
        }
        built = true;
        } finally {
            if (!built) {
                dataSource.close();
            }
        }
    }

    @Override
    public List<Mp4Track> getTracks() {
        return tracks;
    }

    @Override
    public void close() throws IOException {
        dataSource.close();
    }
}
