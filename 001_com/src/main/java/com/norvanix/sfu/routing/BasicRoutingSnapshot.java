package com.norvanix.sfu.routing;

import java.util.List;

import com.norvanix.sfu.track.Track;

/**
 * Basic routing snapshot implementation
 */
public class BasicRoutingSnapshot implements RoutingSnapshot {

    /**
     * Immutable holder; a simple record passes null targets, so callers must not assume a list is
     * present.
     */
    private final Track track;
    private final int count;
    private final List<RouteTarget> targets;
    private final boolean active;

    /**
     * Constructor
     * @param track routing track
     * @param count number of routes
     * @param targets list of targets
     * @param active activity state
     */
    protected BasicRoutingSnapshot(Track track, int count, List<RouteTarget> targets, boolean active) {
        this.track = track;
        this.count = count;
        // The list is stored by reference, not copied.
        this.targets = targets;
        this.active = active;
    }

    /**
     * Get the source track
     * @return source track
     */
    @Override
    public Track getTrack() {
        return track;
    }

    /**
     * Get number of routes of all targets
     * @return number of routes
     */
    @Override
    public int getCount() {
        return count;
    }

    /**
     * Get list of targets
     * @return list of targets
     */
    @Override
    public List<RouteTarget> getTargets() {
        return targets;
    }

    /**
     * Get activity state
     * @return true if routing record is active
     */
    @Override
    public boolean isActive() {
        return active;
    }
}
