/*
 * Turns a one-byte type code into a new, empty packet object of the matching class. Codes come
 * from CommandPacket, and every constant declared there has a case. Any other code raises a
 * SessionException. The factory keeps no state, so one instance can be shared and each call
 * returns a fresh object.
 */
package com.norvanix.server.rtmfp.packet;

import com.norvanix.server.rtmfp.exception.SessionException;
import com.norvanix.server.rtmfp.handshake.request.EndpointRequest;
import com.norvanix.server.rtmfp.handshake.request.KeyringRequest;
import com.norvanix.server.rtmfp.message.AckMessage;
import com.norvanix.server.rtmfp.message.FlowIdMessage;
import com.norvanix.server.rtmfp.message.RequestNormal;
import com.norvanix.server.rtmfp.message.RequestSpecial;
import com.norvanix.server.rtmfp.message.TypeOneMessage;
import com.norvanix.server.rtmfp.message.TypeSeventySixMessage;
import com.norvanix.server.rtmfp.message.TypeSixtyFiveMessage;
import com.norvanix.server.rtmfp.message.TypeTwelveMessage;
import com.norvanix.server.rtmfp.message.TypeTwentyFourMessage;

/**
 * 
 *         Creates packets of various types from their corresponding type codes.
 *         See {@link CommandPacket} for type codes.
 * 
 */
public class PacketFactory {

	/**
	 * 
	 * @param typeCode
	 * @return An instance of a packet class which was identified by the type
	 *         code
	 * @throws SessionException
	 *             if the type code is unknown
	 */
	public RtmfpPacket create(byte typeCode)
			throws SessionException {
		RtmfpPacket packet = null;

		// Each case only constructs the object, and the packet is not filled from any bytes here.
		// For example, 0x30 yields an EndpointRequest and 0x51 an AckMessage.
		switch (typeCode) {

		case CommandPacket.TYPE_ONE:
			packet = new TypeOneMessage();
			break;

		case CommandPacket.TYPE_ENDPOINT_REQUEST:
			packet = new EndpointRequest();
			break;

		case CommandPacket.TYPE_KEYRING_REQUEST:
			packet = new KeyringRequest();
			break;

		case CommandPacket.TYPE_REQUEST_NORMAL:
			packet = new RequestNormal();
			break;
		case CommandPacket.TYPE_REQUEST_SPECIAL:
			packet = new RequestSpecial();
			break;
		case CommandPacket.TYPE_ACK:
			packet = new AckMessage();
			break;
		case CommandPacket.TYPE_TWELVE:
			packet = new TypeTwelveMessage();
			break;
		case CommandPacket.TYPE_TWENTY_FOUR:
			packet = new TypeTwentyFourMessage();
			break;
		case CommandPacket.TYPE_FLOW_ID:
			packet = new FlowIdMessage();
			break;
		case CommandPacket.TYPE_SIXTY_FIVE:
			packet = new TypeSixtyFiveMessage();
			break;
		case CommandPacket.TYPE_SEVENTY_SIX:
			packet = new TypeSeventySixMessage();
			break;
		// Unlisted codes, including the 0x78 and 0x70 request and response types from
		// EncodablePacket, leave packet null.
		default:
			break;
		}

		// Packet can be null only after the default branch. The exception carries no message or
		// code, so a caller cannot tell from it which type byte was rejected.
		if (packet == null) {
			throw new SessionException();
		}

		return packet;
	}
}
