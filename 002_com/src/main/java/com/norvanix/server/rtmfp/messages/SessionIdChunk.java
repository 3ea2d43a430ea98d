/*
 * Prints the 12 session-id bytes in hex, together with the id recovered from them by XOR-ing three
 * consecutive readInt values, shown as a signed decimal.
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.util.HexUtil;

public class SessionIdChunk extends PayloadChunk {
    public SessionIdChunk(int sequence, Object value) {
        super(sequence, value);
    }

    @Override
    public String describe() {
        byte[] sessIdBuf = (byte[])value;
        PacketBuffer reader = new PacketBuffer(sessIdBuf, sessIdBuf.length);
        // XOR order does not matter; for example, values 1, 2 and 4 give 7.
        int sessId =  reader.readInt() ^ reader.readInt() ^ reader.readInt();
        return String.format("%04d %04d %s = %s: Unscrambled session id (%d)", sequence, sessIdBuf.length, HexUtil.toHexString(sessIdBuf), typeName, sessId);
    }
}
