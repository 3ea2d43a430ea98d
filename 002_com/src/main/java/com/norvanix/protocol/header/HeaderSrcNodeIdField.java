/*
 * String header attribute typed by the ordinal of HeaderField.srcNodeId; the buffer constructor
 * takes the value's byte length from the caller.
 */
package com.norvanix.protocol.header;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class HeaderSrcNodeIdField extends StringAttribute {

	public HeaderSrcNodeIdField(String value){
		super(value);
	}
	
	public HeaderSrcNodeIdField(ChannelBuffer buff, int length){
		super(buff, length);
	}
	
	@Override
	public int getType() {
		return HeaderField.srcNodeId.ordinal();
	}

}
