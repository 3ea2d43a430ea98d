/*
 * Long-valued header attribute for HeaderField.ts; its buffer constructor takes no length, so the
 * parent decides how many bytes it reads.
 */
package com.norvanix.protocol.header;

import com.norvanix.packet.LongAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class HeaderTimestampField extends LongAttribute {

	public HeaderTimestampField(long value){
		super(value);
	}
	
	public HeaderTimestampField(ChannelBuffer buff) {
		super(buff);
	}

	@Override
	public int getType() {
		return HeaderField.ts.ordinal();
	}

}
