/*
 * Names a type byte: 8 is audio, 9 video, 15 AMF, 20 AMF with handler and 0 empty, and anything
 * else prints unknown. The test's 0x09 prints Video.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.util.HexUtil;

public class TypeChunk extends Chunk {
    public TypeChunk(int sequence, Object value) {
        super(sequence, value);
    }

    @Override
    public String describe() {
        String s;
        byte type = ((Integer)value).byteValue();

        // Case labels are decimal: 15 is 0x0f and 20 is 0x14.
        switch (type) {
            case (byte)8: s = "Audio"; break;
            case (byte)9: s = "Video"; break;
            case (byte)15: s = "AMF"; break;
            case (byte)20: s = "AMF with handler"; break;
            case (byte)0: s = "Empty"; break;
            default: s = "unknown";
        }

        return String.format("%04d %s = %s: %s(0x%s)", sequence, HexUtil.toHex((short)type), typeName, s, HexUtil.toHex(type));
    }
}
