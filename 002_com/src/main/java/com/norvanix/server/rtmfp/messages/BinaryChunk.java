/*
 * PayloadChunk with no overrides; only its class name in the output differs.
 */
package com.norvanix.server.rtmfp.messages;

public class BinaryChunk extends PayloadChunk {
    public BinaryChunk(int sequence, Object value) {
        super(sequence, value);
    }
}
