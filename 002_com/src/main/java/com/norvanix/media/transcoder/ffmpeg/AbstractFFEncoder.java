/*
 * Holds the common state of video encoders: the native handle returned by getId, the config, the
 * open flag, the frame count, and the GOP, new-packet and I-frame request flags that subclasses
 * read and set. The flag accessors are synchronized, and requestIFrame only records the request
 * for a subclass to act on.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.ResourceType;
import com.norvanix.media.stats.MovingAverage;
import com.norvanix.media.transcoder.EncoderConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for video encoders 
 */
public abstract class AbstractFFEncoder implements FFEncoder{
	protected static Logger log = LoggerFactory.getLogger("FFEncoder");
	protected long pointer;
	protected boolean opened = false;
	protected EncoderConfig config;
	protected boolean gotNewPacket = false;
	protected boolean enforceGOP = false;
	protected long frameCount = 0;
	protected boolean requestIFrame = false;
	protected volatile long processedDataSize = 0;
	protected MovingAverage averageProcessingTime = new MovingAverage();
	
	@Override
	public abstract void setVideoResolutions(int width, int height);
	
	@Override
	public abstract void terminate();

	@Override
	public abstract void close();

	@Override
	public long getId() {
		return pointer;
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.VIDEO_ENCODER;
	}

	@Override
	public String getName() {
		return "ENCODER:" + config.getCodec();
	}

	@Override
	public long getProcessedDataSize() {
		return processedDataSize;
	}
	
	@Override
	public void processedDataSize(byte[][] data) {
		// Adds the number of arrays in data, not the bytes they hold; null adds zero.
		processedDataSize += (data != null) ? data.length : 0;
	}
	
	@Override
	public synchronized boolean gotNewPacketFlag() {
		return gotNewPacket;
	}

	@Override
	public synchronized void resetGotNewPacketFlag() {
		gotNewPacket = false;
	}
	
	@Override
	public synchronized void requestIFrame() {
		requestIFrame = true;
	}

	@Override
	public int getAverageProcessingTime() {
		return (int)averageProcessingTime.getAverage();
	}
}
