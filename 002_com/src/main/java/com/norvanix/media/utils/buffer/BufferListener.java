/*
 * Receives each buffered audio or video item with its timestamp when it is released.
 */
package com.norvanix.media.utils.buffer;

public interface BufferListener<T, S> {
	void onAudio(long ts, T obj);
	void onVideo(long ts, S obj);
}
