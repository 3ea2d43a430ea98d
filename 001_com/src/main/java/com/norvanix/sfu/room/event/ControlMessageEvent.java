/*
 * A CONTROL_MESSAGE event for a room that wraps a ControlMessage as it is passed in, with nothing
 * converted.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.ControlMessage;

public class ControlMessageEvent extends AbstractRoomEvent {

	private ControlMessage message;

	public ControlMessageEvent(ControlMessage hdr, String roomName) {
		super(RoomEventType.CONTROL_MESSAGE,roomName);
		this.message = hdr;
	}

	public ControlMessage getMessage() {
		return message;
	}

	public void setMessage(ControlMessage hdr) {
		this.message = hdr;
	}

}
