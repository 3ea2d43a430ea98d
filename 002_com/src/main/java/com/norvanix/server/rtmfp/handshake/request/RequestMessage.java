package com.norvanix.server.rtmfp.handshake.request;

import com.norvanix.server.rtmfp.packet.CommandPacket;
import com.norvanix.server.rtmfp.handshake.HandshakeMessage;
import com.norvanix.server.rtmfp.handshake.response.ResponseMessage;
import com.norvanix.server.rtmfp.util.HexUtil;

/**
 * Base class for RTMFP request messages from peer.
 * 
 * Declares common attributes.
 */
public abstract class RequestMessage extends HandshakeMessage implements CommandPacket {

	protected byte[] peerId;
	
	protected byte[] publicKey;

	/**
	 * Legacy flag of the key derivation; requests carry none, so it stays 0.
	 */
	protected int certificate;

	@Override
	public String describe() {
		StringBuffer out = new StringBuffer();
		out.append(super.describe());
		out.append(String.format("peerId: %s\n", HexUtil.toHex(peerId)));
		out.append(String.format("publicKey: %s\n", HexUtil.toHex(publicKey)));
		return out.toString();
	}

	protected RequestMessage() {
		super();
	}

	/**
	 * Each request type names the response class that answers it.
	 */
	@Override
	public abstract ResponseMessage createResponse();

	public byte[] getPeerId() {
		return peerId;
	}

	public void setPeerId(byte[] peerId) {
		this.peerId = peerId;
	}

	public int getCertificate() {
		return certificate;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Returns message timestamp (when the message was received).
	 */
	@Override
	public long getTimestamp() {
		// The time the message was received, as set by the receiver.
		return timestamp;
	}

	@Override
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
