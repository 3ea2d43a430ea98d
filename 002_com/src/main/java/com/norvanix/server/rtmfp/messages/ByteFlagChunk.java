/*
 * ByteChunk with no overrides; only its class name in the output differs.
 */
package com.norvanix.server.rtmfp.messages;

public class ByteFlagChunk extends ByteChunk {
    public ByteFlagChunk(int sequence, Object value) {
        super(sequence, value);
    }
}
