package com.norvanix.server.rtmfp.io;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;

import java.util.Arrays;

/**
 * Reading side of a packet buffer, over the first length bytes of an array.
 */
public class ByteReader extends PacketBuffer {

    public ByteReader(byte[] data, int length) {
        super(data, length);
    }

    /**
     * @return a length given as a 7-bit variable length integer
     */
    public int readSize() {
        return readVarInt();
    }

    /**
     * @return the next count bytes, without moving on
     */
    public byte[] peekBytes(int count) {
        // The position stays where it is. Arrays.copyOfRange pads with zero bytes where count runs
        // past the end of the array.
        return Arrays.copyOfRange(getBytes(), getPosition(), getPosition() + count);
    }

    /**
     * Takes everything from the position to the readable end.
     */
    public byte[] readRemaining() {
        return readBytes(remaining());
    }
}
