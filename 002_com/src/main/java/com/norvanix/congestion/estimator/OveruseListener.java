/*
 * Callback for overuse events, given a measured bitrate and a boundary value chosen by the caller.
 */
package com.norvanix.congestion.estimator;

public interface OveruseListener {
	void onOveruse(long bitrate, long boundary);
}
