/*
 * Long-valued header attribute whose type number is the ordinal of HeaderField.date, so it follows
 * that enum's order.
 */
package com.norvanix.protocol.header;

import com.norvanix.packet.LongAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class HeaderDateField extends LongAttribute {

	public HeaderDateField(long value){
		super(value);
	}
	
	public HeaderDateField(ChannelBuffer buff) {
		super(buff);
	}

	@Override
	public int getType() {
		return HeaderField.date.ordinal();
	}

}
