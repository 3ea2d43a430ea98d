package com.norvanix.server.rtmfp.packet;

/**
 * Marks a packet as being ready for encoding
 */
public interface EncodablePacket extends ByteSink{
		
	/**
	 * Request (from client to server)
	 */
	public static final byte TYPE_REQUEST = 0x78;
	
	/**
	 * Response (from server to client)
	 */
	public static final byte TYPE_RESPONSE = 0x70;
	

	/**
	 * The flag picks between response and request encoding, matching TYPE_RESPONSE and
	 * TYPE_REQUEST.
	 */
	public  byte[] encode(boolean response);
	
	
}
