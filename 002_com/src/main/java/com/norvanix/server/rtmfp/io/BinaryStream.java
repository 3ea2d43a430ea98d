package com.norvanix.server.rtmfp.io;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;

/**
 * Writing stream over a byte array that starts empty: big endian numbers, doubles and
 * length-prefixed strings as RTMFP messages and AMF need them.
 */
public class BinaryStream extends PacketBuffer {

    public BinaryStream(byte[] data) {
        super(data, 0);
    }

    /**
     * The eight bytes of the IEEE 754 bits go high word first, so the double is big endian as AMF
     * numbers are.
     */
    public void writeDouble(double value) {
        long bits = Double.doubleToLongBits(value);
        writeInt((int) (bits >> 32));
        writeInt((int) bits);
    }

    /**
     * Writes the bytes with a 16-bit length in front.
     */
    public void writeString(byte[] bytes) {
        // The 16-bit length goes before the bytes, so a reader takes the next two bytes as the
        // count.
        writeShort(bytes.length);
        writeBytes(bytes);
    }
}
