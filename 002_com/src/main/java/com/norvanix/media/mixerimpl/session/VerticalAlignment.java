/*
 * Three vertical placement choices: none, top or bottom.
 */
package com.norvanix.media.mixerimpl.session;

public enum VerticalAlignment {
	NO,
	TOP,
	BOTTOM
}
