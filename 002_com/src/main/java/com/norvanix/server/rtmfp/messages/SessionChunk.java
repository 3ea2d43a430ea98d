/*
 * FlaggedChunk with no overrides; only its class name in the output differs.
 */
package com.norvanix.server.rtmfp.messages;

public class SessionChunk extends FlaggedChunk {
    public SessionChunk(int sequence, Object value) {
        super(sequence, value);
    }
}
