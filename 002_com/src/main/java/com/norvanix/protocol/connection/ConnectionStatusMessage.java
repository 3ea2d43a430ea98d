/*
 * Builds the connection status event packet either empty, from four values, or by having
 * ConnectionMessageBase decode a buffer.
 */
package com.norvanix.protocol.connection;

import com.norvanix.packet.PacketType;

import org.jboss.netty.buffer.ChannelBuffer;

public class ConnectionStatusMessage extends ConnectionMessageBase {
	
	public ConnectionStatusMessage(){
		super(PacketType.CONNECTION_STATUS_EVENT);
	}
	
	/**
	 * Adds one attribute per argument, in the order session id, status, info, duration.
	 */
	public ConnectionStatusMessage(String sessionId, String status, String info, int duration){
		super(PacketType.CONNECTION_STATUS_EVENT);
		addAttribute(new ConnectionSessionIdField(sessionId));
		addAttribute(new ConnectionStatusField(status));
		addAttribute(new ConnectionInfoField(info));
		addAttribute(new ConnectionDurationField(duration));
	}
	
	public ConnectionStatusMessage(ChannelBuffer buff) {
		super(PacketType.CONNECTION_STATUS_EVENT, buff);
	}
	
}
