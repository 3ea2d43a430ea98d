/*
 * Opened MP4 source that lists its tracks and must be closed to release what it holds open.
 */
package com.norvanix.media.mp4.container;

import java.io.IOException;
import java.util.List;

public interface Mp4Container {
    List<Mp4Track> getTracks();

    void close() throws IOException;
}
