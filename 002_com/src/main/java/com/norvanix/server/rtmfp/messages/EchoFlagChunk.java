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
        // Any byte ORed with 0xff is -1 as an int, so this test never matches and the second text
        // is always used.
        if ((marker | 0xff) == 253) {
            s = "in-session with timestamp-echo (Flash Player to server)";
        } else  {
            s = "in-session no timestamp-echo (Flash Player to server)";
        }
        return String.format("%04d %s\t%s = %s: %s", sequence, HexUtil.toHex(marker), HexUtil.bitsOf(marker, 4, 4), typeName, s);
    }
}
