package com.norvanix.srtp;

import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * The bytes of one RTP or RTCP packet, as (S)RTP transformers take and return them.
 */
public class RawPacket {

    private final byte[] data;

    public RawPacket(byte[] buffer, int offset, int length) {
        // The packet keeps its own copy. A range past the end of buffer is filled with zero bytes.
        this.data = Arrays.copyOfRange(buffer, offset, offset + length);
    }

    public RawPacket(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    /**
     * The array itself is returned, not a copy.
     */
    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return data.length;
    }

    public ChannelBuffer getBuffer() {
        // The buffer wraps the same array, so writes to it change this packet.
        return ChannelBuffers.wrappedBuffer(data);
    }
}
