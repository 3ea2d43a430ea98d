package com.norvanix.routing.media.track.stats;

/**
 * Supplies the current name of a track, which statistics report it under.
 */
@FunctionalInterface
public interface TrackNameSupplier {
    /**
     * Asked for each report, so a renamed track is reported under its new name.
     */
    String getName();
}
