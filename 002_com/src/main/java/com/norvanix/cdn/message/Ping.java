package com.norvanix.cdn.message;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Used to let know node that connection is alive and respond with {@link Pong}
 * @see MessageType#PING
 */
public class Ping extends CDNMessage {
    /**
     * Sets the discriminator that CDNMessage's type info writes on serialization.
     */
    public Ping() {
        this.type = MessageType.PING;
    }

    /**
     * The only override returning true, marking this message as a keep-alive.
     */
    @JsonIgnore
    @Override
    public boolean isPing() {
        return true;
    }
}
