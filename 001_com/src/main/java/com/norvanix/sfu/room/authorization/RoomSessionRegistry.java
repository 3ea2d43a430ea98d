package com.norvanix.sfu.room.authorization;

import com.norvanix.sfu.room.RoomApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RoomSession registry
 *
 * RoomSession's are created for every new room.
 *
 */
public class RoomSessionRegistry {

    public static final RoomSessionRegistry INSTANCE = new RoomSessionRegistry();
    private final Map<String, RoomSession> sessions;

    public static RoomSessionRegistry getInstance() {
        return INSTANCE;
    }

    public RoomSessionRegistry() {
        this.sessions = new ConcurrentHashMap<>();
    }

    /**
     * Create a session for the room if absent
     * @param room a Room
     * @return RoomSession for the room
     */
    public RoomSession getOrCreate(RoomApi room) {
        // putIfAbsent followed by get returns whichever RoomSession won a concurrent race, so all
        // callers share one. A losing RoomSession is still constructed, and its constructor
        // creates a join ticket that never ends up registered.
        sessions.putIfAbsent(room.getRoomName(), new RoomSession(room));
        return sessions.get(room.getRoomName());
    }

    /**
     * Find RoomSession by name
     * @param sessionId session name
     * @return RoomSession if found or null
     */
    public RoomSession find(String sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * Delete session with supplied session id from the registry and close it.
     * @param sessionId a session id to close
     */
    public void closeSession(String sessionId) {
        // Removal comes before close, so a concurrent find no longer returns a session that is
        // being closed. A second call for the same id finds nothing and does nothing.
        RoomSession session = sessions.remove(sessionId);
        if (session != null) {
            session.close();
        }
    }

}
