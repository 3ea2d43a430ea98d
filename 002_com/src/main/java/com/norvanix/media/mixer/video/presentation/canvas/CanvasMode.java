package com.norvanix.media.mixer.video.presentation.canvas;

public enum CanvasMode {

	/**
	 * Canvas is composed in java.
	 */
	JAVA,

	/**
	 * Canvas is composed in native code.
	 */
	NATIVE,
	/**
	 * Composed natively, with large groups of layouts written by several threads.
	 */
	MULTI_THREADED_NATIVE
}
