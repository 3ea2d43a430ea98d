package com.norvanix.sfu.routing;

import com.norvanix.media.video.VideoResolution;

/**
 * Interface that represents media target in the record
 */
public interface RouteTarget {

    /**
     * Get target id
     * @return target id
     */
    String getId();

    /**
     * Get number of routes of the target
     * @return route count
     */
    int getCount();

    /**
     * Get target activity state
     * @return true if target is active
     */
    boolean isActive();

    /**
     * Get stream quality of the target
     * @return stream quality
     */
    VideoResolution getStream();

}
