/*
 * Shared fields for RTMFP handshake messages in both directions: size, tag, nonce, far id, cookie
 * and message id. Request subclasses fill these fields by overriding write to parse raw bytes.
 * Response subclasses set them and read them back when encoding. describe appends these fields,
 * hex-encoding the byte arrays, to the text from RtmfpPacket for debugging.
 */
package com.norvanix.server.rtmfp.handshake;

import com.norvanix.server.rtmfp.packet.RtmfpPacket;
import com.norvanix.server.rtmfp.util.HexUtil;

/**
 * Base class for handshake messages.
 * 
 * Declares required fields.
 */
public abstract class HandshakeMessage extends RtmfpPacket {

	/**
	 * Length field read from the start of a request body by subclasses.
	 */
	protected short size;

	protected byte[] tag;

	/**
	 * Declared nonce length; parsers range-check it, but it is stored apart from nonce.length.
	 */
	protected int nonceSize;

	protected byte[] nonce;

	protected int farId;

	protected int cookieSize;

	protected byte[] cookie;

	/**
	 * Message type code; each subclass constructor sets its own value, such as 48, 56, 112 or 120.
	 */
	protected byte id;

	/**
	 * Builds readable output to debug and understand internals.
	 * 
	 * @return formatted description
	 */
	@Override
	public String describe() {
		StringBuffer out = new StringBuffer();
		out.append(super.describe());
		out.append(String.format("id: %d\n", id));
		out.append(String.format("size: %d\n", size));
		out.append(String.format("nonceSize: %d\n", nonceSize));
		// Throws NullPointerException if tag was never set, because String(byte[]) rejects null.
		// Bytes are decoded with the platform default charset.
		out.append(String.format("tag: %s\n", new String(tag)));
		out.append(String.format("nonce: %s\n", HexUtil.toHex(nonce)));
		out.append(String.format("farId: %d\n", farId));
		out.append(String.format("cookieSize: %d\n", cookieSize));
		out.append(String.format("cookieValue: %s\n", HexUtil.toHex(cookie)));
		out.append(String.format("receiveTime: %d\n", timestamp));
		return out.toString();
	}

	/**
	 * No-op by default; messages built from raw bytes override it to parse.
	 */
	@Override
	public void write(byte[] raw) {
	}

	public short getSize() {
		return size;
	}

	public void setSize(short size) {
		this.size = size;
	}

	public byte[] getTag() {
		return tag;
	}

	public void setTag(byte[] tag) {
		this.tag = tag;
	}

	public int getNonceSize() {
		return nonceSize;
	}

	public void setNonceSize(int nonceSize) {
		this.nonceSize = nonceSize;
	}

	public byte[] getNonce() {
		return nonce;
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}

	public int getFarId() {
		return farId;
	}

	public void setFarId(int farId) {
		this.farId = farId;
	}

	public int getCookieSize() {
		return cookieSize;
	}

	public void setCookieSize(int cookieSize) {
		this.cookieSize = cookieSize;
	}

	public byte[] getCookie() {
		return cookie;
	}

	public void setCookie(byte[] cookie) {
		this.cookie = cookie;
	}

	public byte getId() {
		return id;
	}

	public void setId(byte id) {
		this.id = id;
	}

}
