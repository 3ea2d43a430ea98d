package com.norvanix.routing.media.track.stats;

/**
 * Called by a track's statistics on each track event (media sent or received), so the owner can
 * refresh its own state.
 */
@FunctionalInterface
public interface TrackEventListener {
    /**
     * Takes nothing, so one listener serves sent and received events alike.
     */
    void onTrackEvent();
}
