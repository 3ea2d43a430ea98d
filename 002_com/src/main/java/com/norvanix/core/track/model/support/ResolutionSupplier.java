package com.norvanix.core.track.model.support;

import com.norvanix.media.codec2.VideoResolution;

/**
 * Gives the current resolution of a video track, read when the stats are read.
 */
@FunctionalInterface
public interface ResolutionSupplier {

    /** Resolution reported before the first key frame tells the real one. */
    VideoResolution DEFAULT = VideoResolution.EMPTY;

    /**
     * Current resolution, or DEFAULT while none is known.
     */
    VideoResolution getResolution();
}
