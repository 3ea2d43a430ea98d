package com.norvanix.core.track.model.support;

/**
 * Gives the current frame rate of a track, read when the stats are read.
 */
@FunctionalInterface
public interface FpsSupplier {

    /**
     * Frames per second at the moment of the call.
     */
    int getFps();
}
