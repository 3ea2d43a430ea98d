/*
 * Prints a value as a signed 16-bit size; shortValue keeps the low 16 bits, so 661 stays 661 but
 * 40000 prints -25536.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.util.HexUtil;

public class SizeChunk extends Chunk {
    public SizeChunk(int sequence, Object value) {
        super(sequence, value);
    }

    @Override
    public String describe() {
        String sizeMeaning = "size";
        short size = ((Integer)value).shortValue();
        return String.format("%04d %s = %s: %s(%d)", sequence, HexUtil.toHex(size), typeName, sizeMeaning, size);
    }
}
