package com.norvanix.server.rtmfp.handshake.response;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.packet.EncodablePacket;
import com.norvanix.server.rtmfp.handshake.HandshakeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for RTMFP response messages which are sent to peer by server.
 * 
 * Declares common attributes.
 */
public abstract class ResponseMessage extends HandshakeMessage implements EncodablePacket {

	private static Logger log = LoggerFactory.getLogger("HandshakeResponse");

	protected void writeLength(PacketBuffer out, int lengthOffset) {
		// The length counts the bytes after the two-byte length field, up to the end of the
		// buffer.
		int length = out.getSize() - lengthOffset - 2;
		out.setPosition(lengthOffset);
		out.writeShort((short) length);
	}

	/**
	 * Creates outbound packet and sets its predefined fields
	 * 
	 * @return packet buffer to write message data
	 */
	public PacketBuffer createPacket() {
		byte[] outBuffer = new byte[HandshakeCrypto.MAX_PACKET_SIZE];
		PacketBuffer out = new PacketBuffer(outBuffer);
		// reserve the first six bytes
		out.skip(6);
		out.writeByte(marker);
		out.writeShort(time);
		// The echo time is written only when it is nonzero, so the header is shorter when it is
		// missing.
		if (echoTime != 0) {
			out.writeShort(echoTime);
		}
		// header end
		out.writeByte(id);
		return out;
	}

	/**
	 * Appends padding to the packet
	 * 
	 * @param out
	 *            packet buffer
	 */
	protected void padPacket(PacketBuffer out) {
		// 0xFF bytes so that the data after the first four bytes fills whole 16-byte blocks
		int bytesLeft = (-1 - out.getSize() + 5) & 0xf;
		out.setPosition(out.getSize());
		out.fill((byte) -1, bytesLeft);
	}

	public static Logger getLog() {
		return log;
	}

	public static void setLog(Logger log) {
		ResponseMessage.log = log;
	}

}
