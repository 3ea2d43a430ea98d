package com.norvanix.server.rtmfp.packet;

/**
 * A simple interface with a single write method.
 * 
 *
 */
public interface ByteSink {
	/**
	 * Receives a block of bytes; what is done with them is up to the implementing class.
	 */
	public void write(byte[] data);
}
