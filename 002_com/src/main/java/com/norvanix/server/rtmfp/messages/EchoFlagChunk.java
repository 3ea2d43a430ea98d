package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.util.HexUtil;

public class EchoFlagChunk extends Chunk {
    public EchoFlagChunk(int sequence, Object value) {
        super(sequence, value);
    }

    @Override
    public String describe() {
        byte marker = ((Integer)value).byteValue();
        String s;
        // The high nibble is set and the byte compared as an unsigned value, so a marker whose low
        // nibble is 0xd (0x8d, 0x0d, 0xfd: timestamp and timestamp echo) selects the first text.
        if (((marker | 0xf0) & 0xff) == 253) {
            s = "in-session with timestamp-echo (Flash Player to server)";
        } else  {
            s = "in-session no timestamp-echo (Flash Player to server)";
        }
        return String.format("%04d %s\t%s = %s: %s", sequence, HexUtil.toHex(marker), HexUtil.bitsOf(marker, 4, 4), typeName, s);
    }
}
