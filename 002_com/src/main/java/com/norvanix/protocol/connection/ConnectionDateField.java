/*
 * Long-valued attribute whose type number is the ordinal of ConnectionFieldKey.date, so reordering
 * that enum changes the type it reports.
 */
package com.norvanix.protocol.connection;

import com.norvanix.packet.LongAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class ConnectionDateField extends LongAttribute{  
	
	public ConnectionDateField(long value){
		super(value);
	}
	
	public ConnectionDateField(ChannelBuffer buff){
		super(buff);
	}

	@Override
	public int getType() {
		return ConnectionFieldKey.date.ordinal();
	}
}
