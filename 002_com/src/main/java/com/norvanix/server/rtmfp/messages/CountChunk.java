/*
 * ByteChunk with no overrides; only its class name in the output differs.
 */
package com.norvanix.server.rtmfp.messages;

public class CountChunk extends ByteChunk {
    public CountChunk(int sequence, Object value) {
        super(sequence, value);
    }
}
