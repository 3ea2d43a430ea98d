package com.norvanix.rest.server.apps.room;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A text message a user sends to the other users of a room.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TextMessage {

	/**
	 * The nested object that names the room. It is null when absent from the JSON, and unknown
	 * fields are ignored.
	 */
	private RoomConfig roomConfig;
	private String from;
	private String to;
	private String text;

	public RoomConfig getRoomConfig() {
		return roomConfig;
	}

	public void setRoomConfig(RoomConfig roomConfig) {
		this.roomConfig = roomConfig;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Login of the user the message is for.
	 */
	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
