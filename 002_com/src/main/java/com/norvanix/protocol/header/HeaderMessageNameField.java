/*
 * String header attribute typed by the ordinal of HeaderField.messageName, built from a String or
 * from a buffer with a caller-given value length.
 */
package com.norvanix.protocol.header;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class HeaderMessageNameField extends StringAttribute{
	
	public HeaderMessageNameField(String value){
		super(value);
	}

	public HeaderMessageNameField(ChannelBuffer buff, int length) {
		super(buff, length);
	}

	@Override
	public int getType() {
		return HeaderField.messageName.ordinal();
	}
}
