package com.norvanix.sfu.routing;

import com.norvanix.media.video.VideoResolution;

/**
 * Basic implementation of the {@link RouteTarget}
 */
public class BasicRouteTarget implements RouteTarget {

    /**
     * Target id
     */
    private final String id;

    /**
     * Number of routes of the target
     */
    private final int count;

    /**
     * Target activity state
     */
    private final boolean active;

    /**
     * Stream quality
     */
    private final VideoResolution stream;

    /**
     * Constructor
     *
     * @param id target id
     * @param count routes count
     * @param active target activity state
     * @param stream stream quality
     */
    protected BasicRouteTarget(String id, int count, boolean active, VideoResolution stream) {
        // Values are fixed at construction, so a target describes one sub record at the moment its
        // snapshot was taken.
        this.id = id;
        this.count = count;
        this.active = active;
        // The stream quality is stored as given; for composite targets it comes from the sub
        // track's time sources.
        this.stream = stream;
    }

    /**
     * Get target id
     * @return target id
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Get number of routes of the target
     * @return route count
     */
    @Override
    public int getCount() {
        return count;
    }

    /**
     * Get target activity state
     * @return true if target is active
     */
    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Get stream quality of the target
     * @return stream quality
     */
    @Override
    public VideoResolution getStream() {
        return stream;
    }
}
