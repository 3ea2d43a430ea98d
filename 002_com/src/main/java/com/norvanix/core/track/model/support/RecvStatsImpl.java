package com.norvanix.core.track.model.support;

/**
 * Receive statistics of a track.
 */
public class RecvStatsImpl implements RecvStats {
}
