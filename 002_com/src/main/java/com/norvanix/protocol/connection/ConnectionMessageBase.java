package com.norvanix.protocol.connection;

import com.norvanix.packet.Attribute;
import com.norvanix.packet.AbstractPacket;
import com.norvanix.packet.PacketType;

import org.jboss.netty.buffer.ChannelBuffer;

public class ConnectionMessageBase extends AbstractPacket<Attribute> {

	public ConnectionMessageBase(PacketType type) {
		super(type);
	}

	/**
	 * Parses fields until the declared packet length is used up or the buffer is empty.
	 */
	public ConnectionMessageBase(PacketType type, ChannelBuffer con) {
		super(type);
		//read the packet length
		int length = con.readUnsignedShort();
		// Starts at 3 because the length and type bytes count toward the packet length.
		int bytesRead = 3; //length + type

		while ((length - bytesRead) > 0 && con.readableBytes() > 0) {
			short keyType = con.readUnsignedByte();
			// Field length includes its own 3 byte header, so a value of 8 bytes gives 11.
			int fieldLength = con.readUnsignedShort();
			bytesRead += fieldLength;

			ConnectionFieldKey key = ConnectionFieldKey.fromIndex(keyType); 
			// Value size excludes the 1 byte key and 2 byte length.
			int valueSize = fieldLength - 3;

			if (key == null) {
				// skip unsupported field
				con.skipBytes(valueSize);
			} else {
				switch(key){
					case sessionId:
						addAttribute(new ConnectionSessionIdField(con, valueSize));
						break;
					case date:
						// Date is read at a fixed width, so valueSize is not passed.
						addAttribute(new ConnectionDateField(con));
						break;
					case status:
						addAttribute(new ConnectionStatusField(con, valueSize));
						break;
					case info:
						addAttribute(new ConnectionInfoField(con, valueSize));
						break;
					case duration:
						addAttribute(new ConnectionDurationField(con));
						break;
					default:
						// skip unsupported field
						con.skipBytes(valueSize);
				}
			}
		}
	}
	
}
