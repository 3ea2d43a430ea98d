package com.norvanix.rest.server.apps.room;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A text message a user sends to the other users of a room.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TextMessage {

	private RoomConfig roomConfig;
	private String text;

	public RoomConfig getRoomConfig() {
		return roomConfig;
	}

	public void setRoomConfig(RoomConfig roomConfig) {
		this.roomConfig = roomConfig;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
