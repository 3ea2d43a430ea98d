/*
 * FlaggedChunk with no overrides; only its class name in the output differs.
 */
package com.norvanix.server.rtmfp.messages;

public class ChecksumChunk extends FlaggedChunk {
    public ChecksumChunk(int sequence, Object value) {
        super(sequence, value);
    }
}
