/*
 * A mutable holder for a message between users, with a no-argument constructor and a setter for
 * every field. Nothing checks the values, so any field may be null. toString prints all four
 * fields.
 */
package com.norvanix.sfu.room.event.data;

/**
 * Peer to peer message between SFU users; its id is echoed in the delivery status.
 */
public class SFUMessage {
    private String id;
    private String from;
    private String to;
    /**
     * The body has no fixed type. toString prints it through the body's own toString, or "null"
     * when it is unset.
     */
    private Object body;

    public SFUMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "SFUMessage{" +
                "id=" + id +
                ", from=" + from +
                ", to=" + to +
                ", body=" + body +
                '}';
    }
}
