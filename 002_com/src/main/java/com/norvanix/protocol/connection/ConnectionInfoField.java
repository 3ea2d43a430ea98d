/*
 * String attribute typed by the ordinal of ConnectionFieldKey.info, built from a String, from
 * UTF-8 bytes, or from a buffer with a caller-given value length.
 */
package com.norvanix.protocol.connection;

import java.nio.charset.StandardCharsets;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class ConnectionInfoField extends StringAttribute {

	public ConnectionInfoField(String value){
		super(value);
	}
	
	/**
	 * Runs the no-argument parent constructor, then decodes the bytes as UTF-8 through setValue.
	 */
	public ConnectionInfoField(byte[] value){
		setValue(new String(value, StandardCharsets.UTF_8));
	}
	
	public ConnectionInfoField(ChannelBuffer buff, int length){
		super(buff, length);
	}

	@Override
	public int getType() {
		return ConnectionFieldKey.info.ordinal();
	}

}
