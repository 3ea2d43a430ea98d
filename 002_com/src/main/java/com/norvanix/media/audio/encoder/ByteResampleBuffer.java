package com.norvanix.media.audio.encoder;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Byte version of the float buffer; frameSize counts 16-bit samples, so byte counts are twice
 * that.
 */
public class ByteResampleBuffer
{
	private static final Logger LOGGER = LoggerFactory.getLogger("AudioResamplerBuffer");

    private boolean initialized = false;
    private int frameSize = 0;
    private double ratio = 0;
    //how many frames of appropriate size to keep in buffer, if OK it's 2
    private int growFactor = 2;
    
    private ByteBuffer buffer;
    
    /**
     * Init buffer with params
     * 
     * @param srcSampleRate sample rate of source
     * @param dstSampleRate sample rate of destination
     */
    public void init(int srcSampleRate, int dstSampleRate) {
    	this.ratio = (double) dstSampleRate / srcSampleRate;
		this.initialized = true;
	}
    
    /**
     * write single input chunk
     * 
     * @param data source wav data chunk
     */
    public void write(byte[] data, int sourceChannelsCount) {
    	if (isInitialized()) {
            // The byte length is halved to samples before it is compared with frameSize.
            if (data.length / 2 > frameSize) {
                frameSize = alignedSize(data.length, sourceChannelsCount);
            }
	    	if (buffer == null) {
	            buffer = ByteBuffer.allocate(getCapacity());
	            buffer.flip();
	        }
	        appendBytes(data);
    	} else {
    		LOGGER.error("Not initialized");
    	}
	}
    
    private void appendBytes(byte[] data) {
    	if (lacksSpace(data.length)) {
    		buffer.compact();
    		buffer.flip();
    	}
    	if (lacksSpace(data.length)) {
    		buffer = grow(buffer);
    	}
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
    
    private ByteBuffer grow(ByteBuffer buffer) throws IllegalArgumentException {
    	growFactor++;
    	ByteBuffer newBuffer = ByteBuffer.allocate(getCapacity());
    	LOGGER.info("Increase capacity of buffer to "+newBuffer.capacity());
    	newBuffer.put(buffer);
    	newBuffer.flip();
    	return newBuffer;
    }
    
    private int getCapacity() {
    	// Two bytes per sample times the frame count, so a 960-sample frame with factor 2 gives
    	// 3840 bytes.
    	return frameSize * 2 * growFactor;
    }
    
    /**
     * read one frame from buffer
     * 
     * @return aligned frame or null
     */
    public byte[] read() {
    	// One frame is frameSize samples, or frameSize times 2 bytes.
    	return readBytes(frameSize*2);
    }
    
    /**
     * read bytes from buffer
     *      
     * @param size how many bytes we need
     * @return read data or null
     */
    private byte[] readBytes(int size) {
        byte[] data = new byte[size];
        try {
    		if (buffer == null) {
    			return null;
    		} else {
    			buffer.get(data);
    			return data;
    		}	
    	} catch (BufferUnderflowException e) {
    		// not enough bytes in buffer to fill 'data' variable
    		return null;
    	}
    }

    public boolean isInitialized() {
		return initialized;
	}
	
    /**
     * Takes a byte count and returns a sample count; each step adds one byte, so the sample count
     * only moves every second step.
     */
    private int alignedSize(int size, int channelsCount) {
        while (true) {
            double newRatio = (ratio * (size / 2)) % channelsCount;
            int newSize = (size / 2) % channelsCount;
            if (newSize == 0 && newRatio == 0) {
                return size / 2;
            } else {
                size++;
            }
        }
    }
}
