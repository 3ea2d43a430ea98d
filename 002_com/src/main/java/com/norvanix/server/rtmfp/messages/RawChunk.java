/*
 * PayloadChunk with no overrides; only its class name in the output differs.
 */
package com.norvanix.server.rtmfp.messages;

public class RawChunk extends  PayloadChunk {
    public RawChunk(int sequence, Object value) {
        super(sequence, value);
    }
}
