package com.norvanix.routing.table;

import com.norvanix.track.model.Track2;

import java.util.List;

/**
 * Route snapshot
 */
public interface RouteSnapshot {

    /**
     * Snapshot of one route: source track, total routed count, per-quality views (null for simple
     * routes) and activity.
     */
    Track2 getTrack();

    int getCount();

    List<RouteView> getRoutes();

    boolean isActive();

}
