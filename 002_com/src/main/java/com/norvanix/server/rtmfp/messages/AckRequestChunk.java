/*
 * FlaggedChunk with no overrides; only its class name in the output differs.
 */
package com.norvanix.server.rtmfp.messages;

public class AckRequestChunk extends FlaggedChunk {
    public AckRequestChunk(int sequence, Object value) {
        super(sequence, value);
    }
}
