/*
 * Encodes message 120: a length, the keyring id, the nonce size, the nonce bytes and a trailing
 * 'X'. The result is padded and checksummed. Like Cookie, it expires 95,000 ms after construction.
 */
package com.norvanix.server.rtmfp.handshake.response;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyringResponse extends ResponseMessage {

	private static final Logger keyringLog = LoggerFactory.getLogger("HandshakeResponseKeyring");
	protected int keyringId;
	private static final long LIFETIME_MILLIS = 95 * 1000;
	/**
	 * Set when the object is constructed, so isExpired counts from creation, not from encoding.
	 */
	private long createdAt = System.currentTimeMillis();

	public KeyringResponse() {
		id = 120;
	}

	@Override
	public byte[] encode(boolean cocked) {
		PacketBuffer out = createPacket();
		int lengthOffset = out.getPosition();
		out.skip(2);
		out.writeInt(this.keyringId);
		out.writeSize(nonce.length);
		// Writes exactly nonceSize bytes from nonce, while the size field just before takes
		// nonce.length.
		out.writeBytes(nonce, nonceSize);
		out.writeByte((byte) 'X');

		writeLength(out, lengthOffset);
		padPacket(out);
		writeChecksum(out);

		return out.getBytes();
	}

	public int getKeyringId() {
		return keyringId;
	}

	public void setKeyringId(int keyringId) {
		this.keyringId = keyringId;
	}

	public boolean isExpired() {
		return (System.currentTimeMillis() - createdAt) > LIFETIME_MILLIS;
	}
}
