/*
 * ByteChunk subtype whose describe repeats the inherited format exactly: sequence, hex of the low
 * byte, class name and signed decimal.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.util.HexUtil;

public class NumericChunk extends ByteChunk {
    public NumericChunk(int sequence, Object value) {
        super(sequence, value);
    }

    @Override
    public String describe() {
        byte val = ((Integer)value).byteValue();
        return String.format("%04d %s = %s: %d", sequence, HexUtil.toHex(val), typeName, val);
    }
}
