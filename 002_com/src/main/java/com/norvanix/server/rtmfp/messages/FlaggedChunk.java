/*
 * Base for single-byte flag chunks: prints the low byte in hex and decimal, plus a bit view of
 * that byte shifted left one place.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.util.HexUtil;

public abstract class FlaggedChunk extends Chunk {
    public FlaggedChunk(int sequence, Object value) {
        super(sequence, value);
    }

    @Override
    public String describe() {
        byte marker = ((Integer)value).byteValue();
        // << binds before &, so a marker of 4 is shown as 8 (0x08), and the marker's top bit is
        // dropped from the bit view.
        return String.format("%04d %s\t%s = %s: %d", sequence, HexUtil.toHex(marker), HexUtil.bitsOf((byte)(marker << 1 & 0xfe), 0, 7), typeName, marker);
    }
}
