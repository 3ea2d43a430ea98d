/*
 * Result codes from JitterBuffer.offer describing fill level and synchronization state.
 */
package com.norvanix.media.jitter;

public enum BufferStatus {
    FULL, READY, RRR, ERROR, AWAIT_SYNC
}
