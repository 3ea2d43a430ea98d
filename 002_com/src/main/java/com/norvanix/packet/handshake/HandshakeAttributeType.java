/*
 * Handshake attribute kinds; each ordinal is the type byte written by the matching attribute
 * class.
 */
package com.norvanix.packet.handshake;

public enum HandshakeAttributeType {
    nodeId, hostname, signature;

    /**
     * Returns null for any index other than 0 to 2.
     */
    static HandshakeAttributeType fromIndex(int index) {
        if (index >= 0 && values().length > index) {
            return values()[index];
        }
        return null;
    }
}
