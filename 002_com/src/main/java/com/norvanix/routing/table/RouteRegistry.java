package com.norvanix.routing.table;

import com.norvanix.track.model.Track;

import java.util.List;
import java.util.Map;

/**
 * Routing table - register tracks.<br/>
 * Tack - is connection between media source and media receiver <br/>
 * Track contains media source and receiver parameters such as WS-session, media SSRCs, media codec
 */
public interface RouteRegistry {

    /**
     * Get routes list
     * @return routes
     */
    List<Route> getRoutes();

    /**
     * Get unique active media tracks
     * @return unsorted set of tracks
     */
    List<Track> getTracks();

    /**
     * Get tracks grouped by owner
     * @return mapping list owner id => tracks
     */
    Map<String, List<Track>> groupTracksByOwner();

    /**
     * Create route record
     * @param inc incoming track
     * @param out outgoing track
     */
    void addRoute(Track inc, Track out, RouteListener listener);

    /**
     * Update route target
     * @param current current route source
     * @param newTarget new route target
     */
    void setRouteTarget(Track current, Track newTarget);

    /**
     * Change associated quality label
     * @param incomeTrackId income track id
     * @param outTrack output track
     * @param quality new quality label
     * @param sinkId trackSink (track) id
     */
    void changeQuality(String incomeTrackId, Track outTrack, String quality, String sinkId);

    /**
     * Remove tracks by owner ID.<br/>
     * Updates all routes but keeps valid
     * @param ownerId Owner id
     * @return removed track list
     */
    List<Track> removeTracksByOwner(String ownerId);

    /**
     * Get route and states
     * @param track route
     * @return route or null if no records
     */
    RouteSnapshot getRouteInfo(Track track);

}
