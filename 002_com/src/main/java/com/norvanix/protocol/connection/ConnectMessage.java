/*
 * Builds the CONNECT packet either empty, from a date and a session id, or by having
 * ConnectionMessageBase decode a buffer.
 */
package com.norvanix.protocol.connection;

import com.norvanix.packet.PacketType;

import org.jboss.netty.buffer.ChannelBuffer;

public class ConnectMessage extends ConnectionMessageBase {
	
	public ConnectMessage(){
		super(PacketType.CONNECT);	
	}
	
	public ConnectMessage(long date, String sessionId){
		super(PacketType.CONNECT);
		addAttribute(new ConnectionDateField(date));
		addAttribute(new ConnectionSessionIdField(sessionId));
	}
	
	/**
	 * All field decoding for this form is left to ConnectionMessageBase.
	 */
	public ConnectMessage(ChannelBuffer buff) {
		super(PacketType.CONNECT, buff);
	}
	
}
