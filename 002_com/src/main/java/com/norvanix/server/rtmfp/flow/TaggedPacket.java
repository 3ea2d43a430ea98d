/*
 * Pairs a packet buffer with a one-byte type so both travel together; neither field changes after
 * construction.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;

public class TaggedPacket {

    private byte type;
    private PacketBuffer buffer;

    public TaggedPacket(PacketBuffer buffer, byte type) {
        this.type = type;
        this.buffer = buffer;
    }

    public PacketBuffer getBuffer() {
        return buffer;
    }

    public byte getType() {
        return type;
    }
}
