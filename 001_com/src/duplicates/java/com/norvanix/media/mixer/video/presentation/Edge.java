package com.norvanix.media.mixer.video.presentation;

/**
 * The four edges of a rectangle<br>
 * Четыре грани прямоугольника
 *
 */
public enum Edge {

	/**
	 * Declaration order gives the ordinal values.
	 */
	TOP,
	BOTTOM,
	LEFT,
	RIGHT;
}
