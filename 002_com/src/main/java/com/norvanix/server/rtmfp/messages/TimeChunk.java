/*
 * Prints a full 32-bit message time in decimal and in hex, wrapped in a one-element int array for
 * HexUtil, without truncation.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.util.HexUtil;

public class TimeChunk extends Chunk {
    public TimeChunk(int sequence, Object value) {
        super(sequence, value);
    }

    @Override
    public String describe() {
        int messageTime = (Integer)value;
        return String.format("%04d %s = %s: %s(%d)", sequence, HexUtil.toHex(new int[] {messageTime}), typeName, "Message time", messageTime);
    }
}
