/*
 * A jitter buffer that uses the queueing and pacing of its base class unchanged.
 */
package com.norvanix.media.rtp;

public class JitterBuffer extends AbstractJitterBuffer {
	
	public JitterBuffer(PacketSink sink) {
		super(sink);
	}
}
