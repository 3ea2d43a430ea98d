/*
 * Prints an Integer value cut to its low signed byte, so 0x80 prints -128, with the sequence
 * number and class name.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.util.HexUtil;

public class ByteChunk extends Chunk {
    public ByteChunk(int sequence, Object value) {
        super(sequence, value);
    }

    @Override
    public String describe() {
        byte val = ((Integer)value).byteValue();
        return String.format("%04d %s = %s: %d", sequence, HexUtil.toHex(val), typeName, val);
    }
}
