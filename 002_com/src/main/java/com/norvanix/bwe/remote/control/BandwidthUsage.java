/*
 * Link usage states that each overuse detector reports and rate control turns into hold, increase
 * or decrease.
 */
package com.norvanix.bwe.remote.control;

public enum BandwidthUsage {
	NORMAL, UNDERUSING, OVERUSING
}
