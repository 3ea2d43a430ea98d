package com.norvanix.sfu.routing;

import java.util.List;

import com.norvanix.sfu.track.Track;

/**
 * Abstraction of the routing logic
 */
public interface RoutingRecord {

    /**
     * Add new media route
     *
     * @param track route sink
     * @param rid sink rid
     */
    void addTrack(Track track, String rid);

    /**
     * Remove media route
     *
     * @param track sink to remove
     */
    void removeTrack(Track track);

    /**
     * Remove and return all media routes
     *
     * @return list of sinks
     */
    List<Track> getTracks();

    /**
     * Add multiple routes at once
     *
     * @param tracks sinks to add
     */
    void addTracks(List<Track> tracks);

    /**
     * Check if its a composite record
     *
     * @return true if composite
     */
    boolean isComposite();

    /**
     * Check if source is active
     *
     * @return true if active
     */
    boolean isActive();

    /**
     * Pause or resume record
     *
     * @param paused flag of the record state
     */
    void setPaused(boolean paused);

    /**
     * Sinks that are waiting for a key frame before being routed; a composite record returns null
     * here.
     */
    List<Track> getPendingTracks();

    /**
     * Rids of the sub records; empty for a simple record.
     */
    List<String> getSubRecordIds();

    void addListener(RoutingListener listener);

    void removeListener(RoutingListener listener);

    /**
     * A point-in-time view; counts and activity can change right after it is taken.
     */
    RoutingSnapshot getSnapshot();

}
