/*
 * Int-valued attribute whose type number is the ordinal of ConnectionFieldKey.duration, so
 * reordering that enum changes the type it reports.
 */
package com.norvanix.protocol.connection;

import com.norvanix.packet.IntAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class ConnectionDurationField extends IntAttribute {

	public ConnectionDurationField(int value) {
		super(value);
	}

	public ConnectionDurationField(ChannelBuffer buff) {
		super(buff);
	}

	@Override
	public int getType() {
		return ConnectionFieldKey.duration.ordinal();
	}

}
