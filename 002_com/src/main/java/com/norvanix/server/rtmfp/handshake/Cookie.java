/*
 * Holds the server side of one handshake: a 64-byte random nonce, a payload, and the payload's
 * serialized form. The payload starts with a fixed byte prefix. The two-argument constructor
 * follows that prefix with a freshly generated public key; the one-argument constructor follows it
 * with 64 random bytes. deriveKeys combines the peer's public key with the private key from the
 * two-argument constructor, and with the payload, to build the session KeyExchange. encodeCookie
 * serializes into a 256-byte scratch buffer once, and consumeCookie copies that result out, so
 * encodeCookie must run first. Expiry counts from construction.
 */
package com.norvanix.server.rtmfp.handshake;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.buffer.CookieBuffer;
import com.norvanix.server.rtmfp.crypto.KeyExchange;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.util.Throttle;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cookie {

	private static final Logger log = LoggerFactory.getLogger("Cookie");

	public static final int NONCE_SIZE = 64;

	/**
	 * 95 * 1000 = 95,000 ms; isExpired turns true only once strictly more than that has passed
	 * since createdAt.
	 */
	private static final long LIFETIME_MILLIS = 95 * 1000;

	boolean generated;
	byte[] raw;

	byte[] nonce = new byte[NONCE_SIZE];
	String address;

	int sequence = 0;
	byte marker = 'x';

	byte[] payload;

	Throttle clock;
	KeyExchange sessionKeys;

	byte[] scratch = new byte[256];
	/**
	 * Writes go straight into scratch, so the encoded cookie must fit in 256 bytes.
	 */
	CookieBuffer cookieBuffer = new CookieBuffer(scratch);

	final long createdAt;

	/**
	 * Constructs a cookie marked as generated.
	 */
	private Cookie() {
		createdAt = System.currentTimeMillis();
		generated = true;
	}

	public Cookie(byte[] raw, String address) {
		createdAt = System.currentTimeMillis();
		this.raw = raw;
		this.generated = false;
		this.address = address;

		// Layout: the 11 prefix bytes occupy offsets 0 to 10, and the public key starts at offset
		// 11.
		payload = new byte[HandshakeCrypto.PUBLIC_KEY_SIZE + 11];
		try {
			HexUtil.randomStream().read(nonce);

			byte[] fmsData = new byte[] { 0x03, 0x1a, 0x00, 0x00, 0x02, 0x1e, 0x00, (byte) 0x81, 0x02, 0x0d, 0x02 };
			System.arraycopy(fmsData, 0, payload, 0, fmsData.length);
			sessionKeys = HandshakeCrypto.generateKeys();
			System.arraycopy(sessionKeys.getPublicKey(), 0, payload, fmsData.length, HandshakeCrypto.PUBLIC_KEY_SIZE);
		} catch (IOException e) {
			// An IOException is only logged, so construction still returns with whatever fields
			// were filled before the failure.
			log.error(e.getMessage(), e);
		}
	}

	public Cookie(byte[] raw) {
		createdAt = System.currentTimeMillis();
		this.raw = raw;
		this.generated = false;

		// 73 = 9 prefix bytes plus 64 random bytes, written from offset 9.
		payload = new byte[73];
		try {
			HexUtil.randomStream().read(nonce);

			int len = 64;
			byte[] fmsData = new byte[] { 0x03, 0x1a, 0x00, 0x00, 0x02, 0x1e, 0x00, 0x41, 0x0e };
			System.arraycopy(fmsData, 0, payload, 0, fmsData.length);
			HexUtil.randomStream().read(payload, fmsData.length, len);

		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Derives session keys from the DH-generated shared secret and initiator
	 * public key.
	 * 
	 * @param peerPublicKey
	 *            initiator public key
	 * @return session key pair for client communication
	 */
	public KeyExchange deriveKeys(byte[] peerPublicKey, byte[] cookie, int legacyFlag) {
		// Needs sessionKeys, which only the two-argument constructor assigns.
		byte[] sharedSecret = HandshakeCrypto.computeSharedSecret(sessionKeys.getPrivateKey(), peerPublicKey);
		if (0 == sharedSecret[0]) {
			if (log.isDebugEnabled()) {
				log.debug("Cutting 0x00 byte from sharedSecret");
			}
			// Exactly one leading zero byte is dropped, so an n-byte secret starting with 0x00
			// becomes n-1 bytes before key derivation.
			sharedSecret = Arrays.copyOfRange(sharedSecret, 1, sharedSecret.length);
		}

		KeyExchange k = new KeyExchange(
				HandshakeCrypto.deriveDecryptKey(sharedSecret, cookie, legacyFlag, payload),
				HandshakeCrypto.deriveEncryptKey(sharedSecret, cookie, legacyFlag, payload));
		
		return k;
	}

	public void encodeCookie() {
		// The empty-buffer check makes repeated calls write nothing more. A generated cookie
		// encodes only the sequence int. Any other cookie adds the payload size, the payload
		// itself, and a trailing 'X'.
		if (cookieBuffer.getSize() == 0) {
			cookieBuffer.writeInt(sequence);

			if (!generated) {
				cookieBuffer.writeSize(payload.length);
				cookieBuffer.writeBytes(payload, payload.length);
				cookieBuffer.writeByte((byte) 'X');
			}
		}

	}

	public byte consumeCookie(CookieBuffer cookieBuffer) {
		// Copies the whole internal buffer and returns its size narrowed to a byte; before
		// encodeCookie runs, that size is 0.
		cookieBuffer.writeData(this.cookieBuffer.getData());
		return (byte)this.cookieBuffer.getSize();
	}
	
	public byte[] getNonce() {
		return nonce;
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public boolean isGenerated() {
		return generated;
	}

	public boolean isExpired() {
		return (System.currentTimeMillis() - createdAt) > LIFETIME_MILLIS;
	}

	
}
