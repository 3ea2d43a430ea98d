/*
 * String attribute typed by the ordinal of ConnectionFieldKey.status, built from a String, from
 * UTF-8 bytes, or from a buffer with a caller-given value length.
 */
package com.norvanix.protocol.connection;

import java.nio.charset.StandardCharsets;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class ConnectionStatusField extends StringAttribute {

	public ConnectionStatusField(String value){
		super(value);
	}
	
	/**
	 * Runs the no-argument parent constructor, then decodes the bytes as UTF-8 through setValue.
	 */
	public ConnectionStatusField(byte[] value){
		setValue(new String(value, StandardCharsets.UTF_8));
	}
	
	public ConnectionStatusField(ChannelBuffer buff, int length){
		super(buff, length);
	}

	@Override
	public int getType() {
		return ConnectionFieldKey.status.ordinal();
	}

}
