/*
 * Callbacks a Session uses to report added and removed tracks, state changes, reaching the stable
 * state and disposal; each callback receives the session itself.
 */
package com.norvanix.routing.session;

import com.norvanix.track.model.Track;

import java.util.List;

/**
 * Routing session listener
 */
public interface SessionListener {
    void onTracksAdded(Session session, List<Track> addedTracks);

    void onTracksRemoved(Session session, List<Track> removedTracks);

    void onStateChanged(Session session, SessionState newState);

    void onStable(Session session);

    void onDisposed(Session session);
}
