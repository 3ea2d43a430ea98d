/*
 * String header attribute typed by the ordinal of HeaderField.dstNodeId; the buffer constructor
 * takes the value's byte length from the caller.
 */
package com.norvanix.protocol.header;

import com.norvanix.packet.StringAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class HeaderDstNodeIdField extends StringAttribute {

	public HeaderDstNodeIdField(String value){
		super(value);
	}
	
	public HeaderDstNodeIdField(ChannelBuffer buff, int length){
		super(buff, length);
	}
	
	@Override
	public int getType() {
		return HeaderField.dstNodeId.ordinal();
	}

}
