/*
 * Buffering state of a mixer stream; input streams deliver frames only while it is BUFFERED.
 */
package com.norvanix.media.mixerimpl.session;

public enum StreamState {
	BUFFERING,
    BUFFERED
}
