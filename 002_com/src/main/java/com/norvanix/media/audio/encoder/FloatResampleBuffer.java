package com.norvanix.media.audio.encoder;

import java.nio.BufferUnderflowException;
import java.nio.FloatBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects float samples and returns them in fixed frames, so the resampler gets inputs whose
 * length maps to a whole number of output samples.
 */
public class FloatResampleBuffer
{
	private static final Logger LOGGER = LoggerFactory.getLogger("AudioResamplerBufferFloat");

    private boolean initialized = false;
    private int frameSize = 0;
    private double ratio = 0;
    private int srcRate = 0;
    private int dstRate = 0;
    //how many frames of appropriate size to keep in buffer, if OK it's 2
    private int growFactor = 2;
    
    private FloatBuffer buffer;
    
    /**
     * Init buffer with params
     * 
     * @param srcSampleRate sample rate of source
     * @param dstSampleRate sample rate of destination
     */
    public void init(int srcSampleRate, int dstSampleRate) {
    	// For example, 48000 to 16000 gives a ratio of about 0.333.
    	this.ratio = (double) dstSampleRate / srcSampleRate;
    	this.srcRate = srcSampleRate;
    	this.dstRate = dstSampleRate;
		this.initialized = true;
	}
    
    /**
     * write single input chunk
     * 
     * @param data source wav data chunk
     */
    public void write(float[] data, int sourceChannelsCount) {
    	if (isInitialized()) {
            // Only grows the frame size; a smaller chunk keeps the larger frame.
            if (data.length > frameSize) {
                frameSize = alignedSize(data.length, sourceChannelsCount);
            }
	    	if (buffer == null) {
	            buffer = FloatBuffer.allocate(getCapacity());
	            // flip makes an empty readable window, with position and limit both 0.
	            buffer.flip();
	        }
	        appendSamples(data);
    	} else {
    		LOGGER.error("Not initialized");
    	}
	}
    
    private void appendSamples(float[] data) {
    	// Compaction first drops samples already read; growing happens only when that still leaves
    	// too little room.
    	if (lacksSpace(data.length)) {
    		buffer.compact();
    		buffer.flip();
    	}
    	if (lacksSpace(data.length)) {
    		buffer = grow(buffer);
    	}
    	// Writing happens past the limit, then the read position is restored so unread samples
    	// stay in front.
    	int offset = buffer.position();
    	buffer.position(buffer.limit());
    	buffer.limit(buffer.capacity());
    	buffer.put(data);
    	buffer.flip();
    	buffer.position(offset);
    }
	
    private boolean lacksSpace(int length) {
    	return buffer.capacity() - buffer.limit() < length;
    }
    
    private FloatBuffer grow(FloatBuffer buffer) throws IllegalArgumentException {
    	// Each growth adds one more frame of capacity: 2 frames, then 3, and so on.
    	growFactor++;
    	FloatBuffer newBuffer = FloatBuffer.allocate(getCapacity());
    	LOGGER.info("Increase capacity of buffer to "+newBuffer.capacity());
    	newBuffer.put(buffer);
    	newBuffer.flip();
    	return newBuffer;
    }
    
    private int getCapacity() {
    	return frameSize * growFactor;
    }
    
    /**
     * read one frame from buffer
     * 
     * @return aligned frame or null
     */
    public float[] read() {
    	return readSamples(frameSize);
    }
    
    /**
     * read samples from buffer
     *      
     * @param size how many samples we need
     * @return read data or null
     */
    private float[] readSamples(int size) {
        // A short buffer gives null; a failed bulk get leaves the position unchanged, so the
        // partial frame waits for more input.
        float[] data = new float[size];
        try {
    		if (buffer == null) {
    			return null;
    		} else {
    			buffer.get(data);
    			return data;
    		}	
    	} catch (BufferUnderflowException e) {
    		return null;
    	}
    }

    public boolean isInitialized() {
		return initialized;
	}
	
    /**
     * Raises the size until it and its ratio-scaled size both divide by the channel count. With
     * ratio 0.5 and 2 channels, 6 becomes 8.
     */
    private int alignedSize(int size, int channelsCount) {
        while (true) {
            // The scaled size is checked in exact integer arithmetic on the two sample rates.
            long scaled = (long) size * dstRate;
            boolean whole = scaled % srcRate == 0;
            int newSize = size % channelsCount;
            if (newSize == 0 && whole && (scaled / srcRate) % channelsCount == 0) {
                return size;
            } else {
                size++;
            }
        }
    }
}
