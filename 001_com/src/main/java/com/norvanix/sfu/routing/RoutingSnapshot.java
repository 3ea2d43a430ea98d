package com.norvanix.sfu.routing;

import java.util.List;

import com.norvanix.sfu.track.Track;

/**
 * A snapshot of the routing record
 */
public interface RoutingSnapshot {

    /**
     * Get the source track
     * @return source track
     */
    Track getTrack();

    /**
     * Get number of routes of all targets
     * @return number of routes
     */
    int getCount();

    /**
     * Get list of targets
     * @return list of targets
     */
    List<RouteTarget> getTargets();

    /**
     * Get activity state
     * @return true if routing record is active
     */
    boolean isActive();

}
