/*
 * Parses a request with id 56: size, far id, cookie, a peer id block, public key and nonce. The
 * peer id bytes are SHA-256 hashed into peerId. Its response is a KeyringResponse.
 */
package com.norvanix.server.rtmfp.handshake.request;

import com.norvanix.server.rtmfp.io.ByteReader;
import com.norvanix.server.rtmfp.handshake.response.KeyringResponse;
import com.norvanix.server.rtmfp.handshake.response.ResponseMessage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyringRequest extends RequestMessage {

	private static Logger log = LoggerFactory.getLogger("HandshakeRequestKeyring");

	public KeyringRequest() {
		id = 56;
	}

	@Override
	public String describe() {
		StringBuffer out = new StringBuffer();
		out.append(super.describe());
		return out.toString();
	}

	@Override
	public void write(byte[] raw) {
		ByteReader in = new ByteReader(raw, raw.length);

		size = in.readShort();
		farId = in.readInt();
		// Each length read from the packet is checked against the total packet length before any
		// bytes are taken.
		cookieSize = checkSize(in.readSize(), raw.length);
		cookie = in.readBytes(cookieSize);

		int peerIdSize = checkSize(in.readSize(), raw.length);
		if (log.isDebugEnabled()) {
			log.debug("farId: " + farId);
		}

		MessageDigest md = null;
		try {
			// SHA-256 is a required MessageDigest algorithm on every Java platform.
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// should be fine on recent Java and platforms
			e.printStackTrace();
		}
		// peekBytes supplies the bytes for the hash, and the stored peerId is their 32-byte
		// SHA-256 digest.
		byte[] peerHashedId = in.peekBytes(peerIdSize);
		md.update(peerHashedId);
		// peerId holds the digest of the peeked bytes.
		this.peerId = md.digest();

		int publicKeySize = in.readSize();
		in.skip(2);
		// The declared key size includes the two skipped bytes. For example, a size of 130 yields
		// 128 key bytes.
		publicKey = in.readBytes(checkSize(publicKeySize - 2, raw.length));

		nonceSize = checkSize(in.readSize(), raw.length);
		// The nonce takes every remaining byte; nonceSize is only range-checked, not used as a
		// read length.
		nonce = in.readRemaining();
	}

	private static int checkSize(int size, int limit) {
		if (size < 0 || size > limit) {
			throw new IllegalArgumentException("Invalid field size: " + size);
		}
		return size;
	}

	@Override
	public ResponseMessage createResponse() {
		return new KeyringResponse();
	}

}
