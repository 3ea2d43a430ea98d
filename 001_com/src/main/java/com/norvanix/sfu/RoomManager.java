package com.norvanix.sfu;

import com.norvanix.sfu.room.RoomApi;
import com.norvanix.sfu.room.exception.RestrictedAccessException;
import com.norvanix.sfu.session.SfuSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the SFU rooms of this server, by room name, and of the sessions that joined them
 * through it.
 */
public class RoomManager {
    /**
     * Single shared registry for the server.
     */
    private static final RoomManager INSTANCE = new RoomManager();

    private final Map<String, RoomApi> rooms = new ConcurrentHashMap<>();
    private final Map<SfuSession, String> participants = new ConcurrentHashMap<>();

    public static RoomManager getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the room unless one with this name exists; returns the room registered under the name.
     */
    public RoomApi createRoom(String name, String pin) {
        // computeIfAbsent makes the room at most once per name; a later call for an existing name
        // ignores its pin. A null name throws NullPointerException.
        return rooms.computeIfAbsent(name, n -> RoomApi.createRoom(n, pin));
    }

    public RoomApi createRoom(String name) {
        return createRoom(name, null);
    }

    public RoomApi getRoom(String name) {
        return rooms.get(name);
    }

    /**
     * Joins the session to an existing room.
     *
     * @throws RestrictedAccessException if there is no such room, the pin is wrong or the nickname is taken
     */
    public RoomApi openRoom(SfuSession session, String name, String pin) throws RestrictedAccessException {
        RoomApi room = rooms.get(name);
        if (room == null) {
            throw new RestrictedAccessException("Room " + name + " does not exist");
        }
        return join(room, session, pin);
    }

    /**
     * Joins the session to the room, creating the room with this pin when there is none yet.
     */
    public RoomApi joinRoom(SfuSession session, String name, String pin) throws RestrictedAccessException {
        // The same pin sets up a new room and admits the session, so the first joiner chooses the
        // room's pin.
        return join(createRoom(name, pin), session, pin);
    }

    public RoomApi join(SfuSession session, String name, String pin) throws RestrictedAccessException {
        return joinRoom(session, name, pin);
    }

    private RoomApi join(RoomApi room, SfuSession session, String pin) throws RestrictedAccessException {
        // Recorded only after the room admits the session, so a refused join leaves no entry.
        room.join(session, pin);
        // A session maps to one room name; joining another room replaces the earlier entry.
        participants.put(session, room.getRoomName());
        return room;
    }

    public void leave(SfuSession session, String name) {
        // The entry is removed even when the room no longer exists.
        participants.remove(session);
        RoomApi room = rooms.get(name);
        if (room != null) {
            room.leave(session);
        }
    }

    /**
     * Detaches the participant with this peer id from the room.
     */
    public void evict(String peerId, String name) {
        RoomApi room = rooms.get(name);
        if (room == null) {
            return;
        }
        SfuSession session = room.getParticipant(peerId);
        if (session != null) {
            participants.remove(session);
            room.kickParticipant(session);
        }
    }

    /**
     * Sessions that joined a room through this manager and did not leave it through this manager.
     */
    public List<SfuSession> getParticipants() {
        // A copy, so later joins and leaves do not change the returned list.
        return new ArrayList<>(participants.keySet());
    }

    public RoomApi removeRoom(String name) {
        // Drops every session recorded under this room name before the room itself.
        participants.values().removeIf(name::equals);
        return rooms.remove(name);
    }

    /**
     * Removes the room and closes it, which evicts and closes every participant.
     */
    public void destroyRoom(String name) {
        // The room leaves the registry before it is closed, so a createRoom for the name in
        // between makes a new room.
        RoomApi room = removeRoom(name);
        if (room != null) {
            room.close();
        }
    }
}
