package com.norvanix.core.track.model.support;

import com.norvanix.routing.media.track.stats.TrackNameSupplier;

/**
 * Statistics of the media a track receives, reported under the name of the track it is routed
 * from.
 */
public interface RecvStats {

    /**
     * Supplies the source name shown in the summary.
     */
    void setNameSupplier(TrackNameSupplier nameSupplier);

    /** Records one packet delivered to the track. */
    void onPacket(int size);

    /** One line: the source name and the received bitrate in bits per second. */
    String getSummary();
}
