package com.norvanix.rest.server.apps.room;

/**
 * An event of a room sent to its users: its type (JOINED, LEFT, STATE, PUBLISHED, MESSAGE, or a
 * stream status), the room, and what it is about.
 */
public class Event {

	private final String type;
	private final String room;
	/**
	 * Any object, whose shape depends on type, so readers check type first.
	 */
	private final Object info;

	public Event(String type, String room, Object info) {
		this.type = type;
		this.room = room;
		this.info = info;
	}

	public String getType() {
		return type;
	}

	public String getRoom() {
		return room;
	}

	public Object getInfo() {
		return info;
	}
}
