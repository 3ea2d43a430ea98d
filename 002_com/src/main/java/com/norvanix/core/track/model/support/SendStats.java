package com.norvanix.core.track.model.support;

import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.routing.media.track.stats.TrackEventListener;

/**
 * Statistics of the media a track sends; the frame rate and resolution come from the sink that
 * processes the track's packets, the bitrate and activity from the packets it records.
 */
public interface SendStats {

    void setFpsSupplier(FpsSupplier fpsSupplier);

    void setResolutionSupplier(ResolutionSupplier resolutionSupplier);

    /**
     * Frames per second as the fps supplier gives it.
     */
    int getFrameRate();

    VideoResolution getResolution();

    /** Records one packet of the track; every event listener is told. */
    void onPacket(int size);

    /**
     * Listeners are only added. setListener adds one more and does not replace the others.
     */
    void addEventListener(TrackEventListener listener);

    /** Same as {@link #addEventListener}. */
    default void setListener(TrackEventListener listener) {
        addEventListener(listener);
    }

    /** Bits per second over the stats bitrate window. */
    long getBitrate();

    /** True while packets came within the last second. */
    boolean isActive();
}
