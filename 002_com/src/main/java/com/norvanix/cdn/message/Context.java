/*
 * Holds a per-message sequence number and timestamp; updateState advances both in place.
 */
package com.norvanix.cdn.message;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Context implements Serializable {
    //identify message in sequence
    public int seq = 0;

    //timestamp of creation
    public int ts = 0;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getTs() {
        return ts;
    }

    public void setTs(int ts) {
        this.ts = ts;
    }

    /**
     * Updates timestamp and sequence of context
     */
    @JsonIgnore
    public void updateState() {
        incrementSeq();
        updateTs();
    }

    /**
     * Increments sequence
     */
    @JsonIgnore
    public void incrementSeq() {
        // At 65535 the next value is 0, because 65536 & 0xFFFF is 0, so seq stays within 0..65535.
        seq++;
        //crop to uint16
        seq &= 0xFFFF;

    }

    /**
     * Updates timestamp
     */
    @JsonIgnore
    public void updateTs() {
        // Keeps only the low 24 bits of epoch milliseconds, so ts is always 0..16777215 and wraps
        // every 16,777,216 ms, about 4.66 hours.
        ts = (int) (System.currentTimeMillis() & 0xFFFFFFL);
    }

    @JsonIgnore
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Context{");
        sb.append("seq=").append(seq);
        sb.append(", ts=").append(ts);
        sb.append('}');
        return sb.toString();
    }
}
