/*
 * Keeps one process-wide map from random tokens to JoinTickets. createTicket stores a ticket for a
 * room and returns its token, getJoinPage turns a token back into the join page, and removeTickets
 * drops every ticket of a room.
 */
package com.norvanix.sfu.zclient;

import com.norvanix.sfu.room.RoomApi;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers tickets to join zclient conference in a room
 */
public class JoinRegistry {
    private static final JoinRegistry instance = new JoinRegistry();

    public static JoinRegistry getInstance() {
        return instance;
    }

    private final ConcurrentHashMap<String, JoinTicket> tickets = new ConcurrentHashMap<>();

    private JoinRegistry() {
    }

    public String createTicket(RoomApi room) {
        // The room id is passed as the ticket's pin, so the join link carries the room id.
        final JoinTicket ticket = new JoinTicket(room.getRoomName(), room.getRoomId());
        tickets.put(ticket.getToken(), ticket);
        return ticket.getToken();
    }

    public void removeTickets(RoomApi room) {
        // Matches by room name rather than id, so tickets of any room with the same name are
        // removed too.
        tickets.entrySet().removeIf(ticket -> ticket.getValue().getRoomName().equals(room.getRoomName()));
    }

    public String getJoinPage(String token) throws JoinException {
        final JoinTicket ticket = tickets.get(token);
        if (ticket != null) {
            return ticket.toHtml();
        } else {
            throw new JoinException();
        }
    }
}
