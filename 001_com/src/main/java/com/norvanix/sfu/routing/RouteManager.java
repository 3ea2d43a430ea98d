package com.norvanix.sfu.routing;

import java.util.List;
import java.util.Map;

import com.norvanix.sfu.track.Track;

/**
 * Interface that controls access to routing records
 */
public interface RouteManager {

    /**
     * Get list of records
     * @return list of active routing records
     */
    List<RoutingRecord> getRecords();

    /**
     * Get list of track sources
     * @return list of tracks
     */
    List<Track> getTracks();

    /**
     * Group tracks by session id
     * @return grouped track sources
     */
    Map<String, List<Track>> groupTracksByStream();

    /**
     * Get list of source tracks of the stream identified by the session id
     * @param sessionId session id
     * @return list of tracks
     */
    List<Track> getTracksOfStream(String sessionId);

    /**
     * Create new media route
     *
     * @param sourceTrack media route source
     * @param targetTrack media route destination
     * @param listener listener to add to the routing record
     */
    void addRoute(Track sourceTrack, Track targetTrack, RoutingListener listener);

    /**
     * Delete existing media route
     *
     * @param sourceTrack media route source
     * @param targetTrack media route destination
     */
    void removeRoute(Track sourceTrack, Track targetTrack);

    /**
     * Change quality of destination track of existing media route
     *
     * @param sessionId id of the source track of the route
     * @param sourceTrack destination track of the route
     * @param destinationTrackId rid of the new quality
     * @param streamName new name of the destination sink
     */
    void changeTrackQuality(String sessionId, Track sourceTrack, String destinationTrackId, String streamName);

    /**
     * Pauses track in existing media route
     *
     * @param sessionId id of the source track of the route
     * @param sourceTrack media route track
     * @param paused flag to pause the track
     * @return track if success, null otherwise
     */
    Track setRecordPaused(String sessionId, Track sourceTrack, boolean paused);

    /**
     * Delete existing media routes
     *
     * @param sessionId session ID
     *
     * @return list of source tracks which media routes were deleted
     */
    List<Track> removeTracksOfStream(String sessionId);

    /**
     * Get routing snapshot of the given track
     * @param track source track
     * @return routing snapshot
     */
    RoutingSnapshot getSnapshot(Track track);
}
