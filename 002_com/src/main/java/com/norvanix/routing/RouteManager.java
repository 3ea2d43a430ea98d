/*
 * Keeps one process-wide map from room name to Room, reached through the static instance. Rooms
 * are created on first attach. Detach and kick act only on rooms that already exist, and removal
 * takes a room out of the map before closing it.
 */
package com.norvanix.routing;

import com.norvanix.routing.session.Session;
import com.norvanix.sfu.room.Room;
import com.norvanix.rtsp.exception.RtspException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routing manager
 */
public class RouteManager {
    private final static Logger log = LoggerFactory.getLogger(RouteManager.class);
    private static final RouteManager instance;
    private final ConcurrentHashMap<String, Room> routes;

    static {
        instance = new RouteManager();
    }

    public static RouteManager getInstance() {
        return instance;
    }

    public RouteManager() {
        routes = new ConcurrentHashMap<String, Room>();
    }

    public Room attachSession(Session session, String roomName, String participantId) throws RtspException {
        // Get or create room
        Room route = routes.computeIfAbsent(roomName, new Function<String, Room>() {
            @Override
            public Room apply(final String key) {
                return Room.create(key, participantId);
            }
        });
        // Join runs for every attach, whether the room was just created or already existed.
        route.join(session, participantId);
        return route;
    }

    public void detachSession(Session session, String roomName) {
        Room route = routes.get(roomName);
        if (route != null) {
            route.leave(session);
        }
    }

    public Set<Room> getAllRoutes() {
        // Returns a copy, so callers can iterate it while rooms are added or removed.
        return new HashSet<>(routes.values());
    }

    public Room getRoute(String roomName) {
        return routes.get(roomName);
    }

    public void updateRoute(String participantId, String roomName) {
        Room route = routes.get(roomName);
        if (route != null) {
            route.kick(participantId);
        }
    }

    public void removeRoute(String roomName) {
        // Removing before closing means no later lookup can return the room being closed.
        Room route = routes.remove(roomName);
        if (route != null) {
            route.close();
        }
    }

}
