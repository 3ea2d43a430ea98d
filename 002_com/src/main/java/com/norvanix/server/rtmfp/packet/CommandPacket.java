/*
 * Packets that build their own reply through createResponse, plus the one-byte type codes that
 * PacketFactory switches on to pick a packet class.
 */
package com.norvanix.server.rtmfp.packet;

/**
 * A packet type which can create its response.
 *
 */
public interface CommandPacket extends ByteSink {
	
	public static final byte TYPE_ENDPOINT_REQUEST = 0x30;
	public static final byte TYPE_KEYRING_REQUEST = 0x38;
	public static final byte TYPE_TWELVE = 0x0c;
	public static final byte TYPE_SEVENTY_SIX = 0x4c;
	public static final byte TYPE_ONE = 0x1;
	public static final byte TYPE_SIXTY_FIVE = 0x41;
	public static final byte TYPE_REQUEST_NORMAL = 0x10;
	public static final byte TYPE_REQUEST_SPECIAL = 0x11;
	public static final byte TYPE_TWENTY_FOUR = 0x18;
	public static final byte TYPE_FLOW_ID = 0x5e;
	public static final byte TYPE_ACK = 0x51;
	
	/**
	 * The reply is an EncodablePacket, so it can be encoded to bytes for sending.
	 */
	public EncodablePacket createResponse();		
}
