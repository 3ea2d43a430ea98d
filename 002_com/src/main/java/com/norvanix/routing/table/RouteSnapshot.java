/*
 * Read-only view of a route: its source track, routed track count, per-sub-route views and whether
 * it is active.
 */
package com.norvanix.routing.table;

import com.norvanix.track.model.Track;

import java.util.List;

/**
 * Route snapshot
 */
public interface RouteSnapshot {

    Track getTrack();

    int getCount();

    List<RouteView> getRoutes();

    boolean isActive();

}
