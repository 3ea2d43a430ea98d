/*
 * Base for byte-array chunks: prints the sequence, the array length padded to four digits, the
 * class name and a HexUtil dump; the value must be a byte[].
 */
package com.norvanix.server.rtmfp.messages;

import com.norvanix.server.rtmfp.util.HexUtil;

public class PayloadChunk extends Chunk {
    public PayloadChunk(int sequence, Object value) {
        super(sequence, value);
    }

    @Override
    public String describe() {
        byte[] payload = (byte[]) value;
        return String.format("%04d %04d %s: %s", sequence, payload.length, typeName, HexUtil.dump(payload, 20));
    }
}
