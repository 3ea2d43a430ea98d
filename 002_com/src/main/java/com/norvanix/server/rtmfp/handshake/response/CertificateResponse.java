/*
 * Encodes message 0x70: the header from createPacket, a 2-byte length, the tag, a 1-byte cookie
 * size, the cookie bytes and the certificate bytes. The length is then backfilled, and padding and
 * checksum follow.
 */
package com.norvanix.server.rtmfp.handshake.response;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.util.HexUtil;

/**
 * 0x70 - contains certificate 
 */
public class CertificateResponse extends ResponseMessage {
	protected byte[] certificate;

	public CertificateResponse() {
		id = 112;
	}
	
	@Override
	public byte[] encode(boolean isEncrypted) {
		PacketBuffer out = createPacket();
		// keep length field position
		int lengthOffset = out.getPosition();
		// write reserved space for length
		out.skip(2);

		out.writeArray(tag);
		// Only the low 8 bits of cookieSize are written.
		out.writeByte((byte) cookieSize);
		out.writeBytes(cookie, cookie.length);
		out.writeBytes(certificate, certificate.length);

		// writeLength measures from just after the length field to the current end. Calling it
		// before padPacket keeps the padding out of the length.
		writeLength(out, lengthOffset);
		padPacket(out);
		writeChecksum(out);

		return out.getBytes();
	}

	/**
	 * Builds readable output to debug and understand internals
	 */
	@Override
	public String describe() {
		StringBuffer out = new StringBuffer();
		out.append(super.describe());
		out.append(String.format("certificate: %s\n", HexUtil.dump(certificate, 20)));
		return out.toString();
	}

	@Override
	public String toString() {
		return describe();
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

}
