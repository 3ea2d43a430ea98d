package com.norvanix.routing.table;

import com.norvanix.track.model.Track;

import java.util.List;

/**
 * Route records
 */
public interface Route {

    /**
     * Add track to record
     * @param track track
     * @param label track label
     */
    void addTrack(Track track, String label);

    /**
     * Remove track
     * @param track track
     */
    void removeTrack(Track track);

    /**
     * Get tracks list
     * @return list of registered tracks
     */
    List<Track> getTracks();

    /**
     * Add tracks with keyframe request in one step
     * @param tracks track list
     */
    void addTracks(List<Track> tracks);

    /**
     * Check real or composite route
     * @return true if record is composite
     */
    boolean isComposite();

    /**
     * Check that source track is active
     * @return true if active
     */
    boolean isActive();

    /**
     * Get pending tracks
     * @return pending tracks list, null for composite route
     */
    List<Track> getPendingTracks();

    /**
     * Get route names for composite routes
     * @return names list, empty for single track
     */
    List<String> getRouteNames();

    /**
     * Subscribe listener
     * @param listener listener
     */
    void addListener(RouteListener listener);

    /**
     * Unsubscribe listener
     * @param listener listener
     */
    void removeListener(RouteListener listener);

    /**
     * Get route state
     * @return state
     */
    RouteSnapshot getSnapshot();

}
