/*
 * Header attribute holding payload bytes, typed by the ordinal of HeaderField.payload, built from
 * an array or from a buffer and length.
 */
package com.norvanix.protocol.header;

import com.norvanix.packet.FlaggedBytesAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class HeaderPayloadField extends FlaggedBytesAttribute{
	public HeaderPayloadField(byte[] value){
		super(value);
	}
	
	public HeaderPayloadField(ChannelBuffer buff, int length){
		super(buff, length);
	}

	@Override
	public int getType() {
		return HeaderField.payload.ordinal();
	}

}
