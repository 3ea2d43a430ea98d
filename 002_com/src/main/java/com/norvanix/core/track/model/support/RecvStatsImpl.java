/*
 * Records each delivered packet's size with the wall-clock time in a bitrate window, and on
 * request reports that window's rate at the current time next to the name the supplier gives.
 */
package com.norvanix.core.track.model.support;

import com.norvanix.media.stats.BitrateWindow;
import com.norvanix.routing.media.track.stats.TrackNameSupplier;

/**
 * Receive statistics of a track.
 */
public class RecvStatsImpl implements RecvStats {

    /**
     * Until setNameSupplier runs, the summary reads "name=null".
     */
    private volatile TrackNameSupplier nameSupplier = () -> null;
    private final BitrateWindow bitrate = new BitrateWindow();

    @Override
    public void setNameSupplier(TrackNameSupplier nameSupplier) {
        this.nameSupplier = nameSupplier;
    }

    @Override
    public void onPacket(int size) {
        bitrate.record(size, System.currentTimeMillis());
    }

    @Override
    public String getSummary() {
        return "name=" + nameSupplier.getName() + ", bitrate=" + bitrate.getRate(System.currentTimeMillis());
    }
}
