/*
 * Where the bitrate stands relative to the learned maximum; rate control picks its increase step
 * from this.
 */
package com.norvanix.bwe.remote.control;

public enum BitrateRegion {
	NEAR_MAX,
	ABOVE_MAX,
	MAX_UNKNOWN
}
