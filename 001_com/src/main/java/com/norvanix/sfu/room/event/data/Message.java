/*
 * Mutable pair of sender and text, set at construction and changeable through setters.
 */
package com.norvanix.sfu.room.event.data;

/**
 * Text message sent to the room by a participant.
 */
public class Message {
    private String from;
    private String message;

    public Message(String from, String message) {
        this.from = from;
        this.message = message;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Both fields are printed unquoted, so a null sender or text shows as null.
        return "Message{" +
                "from=" + from +
                ", message=" + message +
                '}';
    }
}
