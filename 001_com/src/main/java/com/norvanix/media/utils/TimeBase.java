package com.norvanix.media.utils;

/**
 * Set of possible time bases.
 */
public enum TimeBase {
	/**
	 * Represents time base in milliseconds
	 */
	MILLISECONDS,
	/**
	 * Represents time base in media samples
	 */
	SAMPLES
}
