/*
 * FlaggedChunk with no overrides; only its class name in the output differs.
 */
package com.norvanix.server.rtmfp.messages;

public class FlowChunk extends FlaggedChunk {
    public FlowChunk(int sequence, Object value) {
        super(sequence, value);
    }
}
