/*
 * Base record of one labelled field: a sequence number, a value, and the runtime class name, which
 * describe prints unless a subclass overrides it.
 */
package com.norvanix.server.rtmfp.messages;

public class Chunk {
    protected int sequence;
    protected String typeName;
    protected Object value;

    public Chunk() {
    }

    public Chunk(int sequence, Object value) {
        this.sequence = sequence;
        this.value = value;
        this.typeName = this.getClass().getSimpleName();
    }

    public String describe() {
        return typeName + ": " + value;
    }
}
