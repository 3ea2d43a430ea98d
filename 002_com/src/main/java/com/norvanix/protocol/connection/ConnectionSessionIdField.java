/*
 * String attribute typed by the ordinal of ConnectionFieldKey.sessionId, built from a String, from
 * UTF-8 bytes, or from a buffer with a caller-given value length.
 */
package com.norvanix.protocol.connection;

import java.nio.charset.StandardCharsets;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class ConnectionSessionIdField extends StringAttribute{  
	
	public ConnectionSessionIdField(String value){
		super(value);
	}
	
	/**
	 * Runs the no-argument parent constructor, then decodes the bytes as UTF-8 through setValue.
	 */
	public ConnectionSessionIdField(byte[] value){
		setValue(new String(value, StandardCharsets.UTF_8));
	}
	
	public ConnectionSessionIdField(ChannelBuffer buff, int length){
		super(buff, length);
	}

	@Override
	public int getType() {
		return ConnectionFieldKey.sessionId.ordinal();
	}
}
