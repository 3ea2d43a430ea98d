/*
 * Contract for a runnable audio/video buffer that releases queued items to a listener.
 */
package com.norvanix.media.utils.buffer;

public interface MediaBuffer<T, S> extends Runnable {

	void start();
	
	void stop();
	
	public void putAudio(long ts, T obj);

	public void putVideo(long ts, S obj);

	void setListener(BufferListener<T, S> bufferListener);
	
}
