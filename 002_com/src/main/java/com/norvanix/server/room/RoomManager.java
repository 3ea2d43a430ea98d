/*
 * Holds one shared map of rooms by name for the process.
 */
package com.norvanix.server.room;

import com.norvanix.server.client.MediaWCSClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RoomManager {

	private static final RoomManager instance = new RoomManager();
	private Map<String, Room> rooms = new ConcurrentHashMap<>();

	public static RoomManager getInstance() {
		return instance;
	}

	public Room createRoom(String name, MediaWCSClient creator) {
		// A new room under an existing name replaces the old one in the map.
		Room r = new Room(name, creator);
		rooms.put(name, r);
		return r;
	}

	public Room getRoom(String name) {
		return rooms.get(name);
	}

	public Room removeRoom(String name) {
		return rooms.remove(name);
	}
}
