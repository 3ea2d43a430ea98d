/*
 * Holds the room name, pin and nick name that SfuInvoker.handleStreamRequest passes to the room's
 * changeQuality, plus a sessionId that method does not read.
 */
package com.norvanix.sfu.handler;

public class SfuJoinParams {

	private String roomName;
	private String pin;
	private String nickName;
	private String sessionId;

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
