/*
 * Base for event messages. Each subclass sets the event type once in its constructor, and it
 * cannot change afterwards.
 */
package com.norvanix.rtsp.message;

public abstract class Message {

    private final EventType type;

    public Message(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }

}
