/*
 * Immutable pairing of a room name and pin with a random UUID token generated at construction.
 * toHtml renders the join page from the name and pin alone.
 */
package com.norvanix.sfu.zclient;

import java.util.UUID;

/**
 * Represents user authorisation data to join zclient conference
 */
public class JoinTicket {
    private final String roomName;
    private final String roomPin;
    private final String token;

    public JoinTicket(String roomName, String roomPin) {
        this.roomName = roomName;
        this.roomPin = roomPin;
        // A new token is drawn for each ticket, so two tickets for the same room still get
        // distinct registry keys.
        this.token = UUID.randomUUID().toString();
    }

    public String getRoomName() {
        return roomName;
    }

    public String getToken() {
        return token;
    }

    public String toHtml() {
        return JoinPage.buildJoinPage(roomName, roomPin);
    }
}
