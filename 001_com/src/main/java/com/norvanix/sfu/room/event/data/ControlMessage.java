/*
 * Mutable bean with a no-argument constructor and setters for sender, receiver, broadcast flag and
 * payload; every field starts null.
 */
package com.norvanix.sfu.room.event.data;

/**
 * Signalling message between room participants: sent to one peer, or to all others when broadcast.
 */
public class ControlMessage {
    private String from;
    private String to;
    /**
     * Boxed, so it is null when never set; code that treats it as a boolean must handle null
     * before unboxing.
     */
    private Boolean broadcast;
    /**
     * Any object; toString prints it through the payload's own toString.
     */
    private Object payload;

    public ControlMessage() {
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

    public Boolean getBroadcast() {
        return broadcast;
    }

    public void setBroadcast(Boolean broadcast) {
        this.broadcast = broadcast;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        // All four fields are printed unquoted, so a null field shows as null.
        return "ControlMessage{" +
                "from=" + from +
                ", to=" + to +
                ", broadcast=" + broadcast +
                ", payload=" + payload +
                '}';
    }
}
