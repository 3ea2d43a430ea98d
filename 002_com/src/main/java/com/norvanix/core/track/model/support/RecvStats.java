package com.norvanix.core.track.model.support;

/**
 * Statistics of the media a track receives.
 */
public interface RecvStats {
}
