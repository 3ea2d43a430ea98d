/*
 * Result of EventBuffer.add: FLUSH asks the caller to write the pending events now.
 */
package com.norvanix.rels.event;

public enum BufferStatus {

    OK,
    FLUSH

}
