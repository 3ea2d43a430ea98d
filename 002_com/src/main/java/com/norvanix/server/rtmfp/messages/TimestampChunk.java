/*
 * Prints a timestamp cut to a signed 16-bit short, so the test's 57512 shows as -8024 in decimal.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.util.HexUtil;

public class TimestampChunk extends Chunk {
    public TimestampChunk(int sequence, Object value) {
        super(sequence, value);
    }

    @Override
    public String describe() {
        short timestamp = ((Integer)value).shortValue();
        return String.format("%04d %s = %s: %s(%d)", sequence, HexUtil.toHex(timestamp), typeName, "timestamp", timestamp);
    }
}
