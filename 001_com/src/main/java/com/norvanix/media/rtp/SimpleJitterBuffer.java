/*
 * Concrete jitter buffer that uses the inherited pacing loop unchanged.
 */
package com.norvanix.media.rtp;

/**
 * Simple jitter buffer
 */
public class SimpleJitterBuffer extends AbstractJitterBuffer {

    public SimpleJitterBuffer(PacketSink sink) {
        super(sink);
    }

}
