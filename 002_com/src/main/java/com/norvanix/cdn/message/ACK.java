/*
 * Payload-free message whose constructor tags it with the ACK type name.
 */
package com.norvanix.cdn.message;

public class ACK extends CDNMessage {
    public ACK() {
        type = MessageType.ACK;
    }
}
