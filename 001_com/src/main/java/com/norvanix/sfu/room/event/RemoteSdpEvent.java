/*
 * A REMOTE_SDP event that carries the SdpInfo passed in for the named room.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.handler.SdpInfo;

/**
 * "REMOTE_SDP" event
 *
 */
public class RemoteSdpEvent extends AbstractRoomEvent {
	
	private SdpInfo info;

	public RemoteSdpEvent(String roomName, SdpInfo info) {
		super(RoomEventType.REMOTE_SDP,roomName);
		this.info = info;
	}

	public SdpInfo getInfo() {
		return info;
	}

	public void setInfo(SdpInfo info) {
		this.info = info;
	}

}
