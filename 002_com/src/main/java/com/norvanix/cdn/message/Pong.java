package com.norvanix.cdn.message;

/**
 * Response to {@link Ping}
 * @see MessageType#PONG
 */
public class Pong extends CDNMessage {
    /**
     * Sets the PONG discriminator for serialization.
     */
    public Pong() {
        this.type = MessageType.PONG;
    }
}
