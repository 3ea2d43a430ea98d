/*
 * Carries the Set Chunk Size value as a single 32-bit field, with the top bit cleared on both
 * encode and decode.
 */
package com.norvanix.server.rtmp.rtmp.message;

import com.norvanix.server.rtmp.rtmp.MessageType;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Set Chunk Size: the largest chunk payload the sender uses from now on.
 */
public class ChunkSizeMessage extends RtmpMessage {

    private int chunkSize;

    public ChunkSizeMessage() {
        super(MessageType.CHUNK_SIZE, CHANNEL_CONTROL);
    }

    public ChunkSizeMessage(int chunkSize) {
        this();
        this.chunkSize = chunkSize;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    @Override
    public ChannelBuffer encode() {
        ChannelBuffer out = ChannelBuffers.buffer(4);
        // The mask keeps 31 bits, so 0x80001000 is written as 0x00001000, that is 4096, and a
        // negative size never reaches the wire.
        out.writeInt(chunkSize & 0x7FFFFFFF);
        return out;
    }

    @Override
    public void decode(ChannelBuffer body) {
        chunkSize = body.readInt() & 0x7FFFFFFF;
    }
}
