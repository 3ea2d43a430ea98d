/*
 * Parses a request with id 48. The layout is a 2-byte size, one skipped byte, a length byte, a
 * type byte, the endpoint text and a 16-byte tag. Its response is a CertificateResponse.
 */
package com.norvanix.server.rtmfp.handshake.request;

import com.norvanix.server.rtmfp.io.ByteReader;
import com.norvanix.server.rtmfp.handshake.response.CertificateResponse;
import com.norvanix.server.rtmfp.handshake.response.ResponseMessage;
import com.norvanix.server.rtmfp.util.HexUtil;

public class EndpointRequest extends RequestMessage {

	protected String endpoint;

	protected byte endpointLength;

	protected byte typeCode;

	public EndpointRequest() {
		id = 48;
	}

	@Override
	public String describe() {
		StringBuffer out = new StringBuffer();
		out.append(super.describe());
		out.append(String.format("epd: %d\n", endpointLength));
		out.append(String.format("epd: %s\n", endpoint));
		out.append(String.format("type: %s\n", HexUtil.formatByte(typeCode)));
		return out.toString();
	}

	@Override
	public void write(byte[] raw) {
		ByteReader in = new ByteReader(raw, raw.length);

		size = in.readShort();
		in.readByte();
		// The stored length is the byte value minus one. For example, 0x0A gives 9 endpoint bytes.
		// 0x00 gives -1, which checkSize rejects. A byte of 129 or more wraps to a negative byte
		// and is also rejected, so accepted lengths are 0 to 127.
		endpointLength = (byte) ((in.readByte() & 255) - 1);
		typeCode = in.readByte();
		endpoint = new String(in.readBytes(checkSize(endpointLength, raw.length)));
		tag = in.readBytes(16);
	}

	/**
	 * Rejects negative sizes and sizes beyond the whole raw array; it does not compare against the
	 * bytes left after the current position.
	 */
	private static int checkSize(int size, int limit) {
		if (size < 0 || size > limit) {
			throw new IllegalArgumentException("Invalid field size: " + size);
		}
		return size;
	}

	@Override
	public ResponseMessage createResponse() {
		return new CertificateResponse();
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public byte getEndpointLength() {
		return endpointLength;
	}

	public void setEndpointLength(byte endpointLength) {
		this.endpointLength = endpointLength;
	}

	public byte getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(byte typeCode) {
		this.typeCode = typeCode;
	}

}
