/*
 * Immutable holder returned by both route kinds. The routes list is null for simple routes.
 */
package com.norvanix.routing.table;

import com.norvanix.track.model.Track;

import java.util.List;

/**
 * Route snapshot
 */
public class RouteSnapshotImpl implements RouteSnapshot {

    private final Track track;
    private final int count;
    /**
     * Stored as passed in, without a copy.
     */
    private final List<RouteView> routes;
    private final boolean active;

    protected RouteSnapshotImpl(Track track, int count, List<RouteView> routes, boolean active) {
        this.track = track;
        this.count = count;
        this.routes = routes;
        this.active = active;
    }

    @Override
    public Track getTrack() {
        return track;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public List<RouteView> getRoutes() {
        return routes;
    }

    @Override
    public boolean isActive() {
        return active;
    }

}
