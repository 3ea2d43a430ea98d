/*
 * ByteChunk with no overrides; only its class name in the output differs.
 */
package com.norvanix.server.rtmfp.messages;

public class MarkerChunk extends ByteChunk {
    public MarkerChunk(int sequence, Object value) {
        super(sequence, value);
    }
}
