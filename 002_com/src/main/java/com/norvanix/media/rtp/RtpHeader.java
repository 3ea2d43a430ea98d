/*
 * Builds a compact four-byte header: one byte from the SSRC, one byte packing padding, extension
 * and payload type, then two bytes of a running timestamp. Each call with marker false adds
 * timestampStep to the timestamp before writing it, while a marker call writes the current value
 * again. Example: step 160 from zero gives 160 (0x00A0), then 320 (0x0140).
 */
package com.norvanix.media.rtp;

import gov.nist.util.ByteUtil;

public class RtpHeader {
	
	private int padding = 0;
	private int extension = 0;
	
	/**
	 * Defaults to payload type 5 until setPayloadType changes it.
	 */
	private int payloadType = 5;
	private int timestamp = 0;
	private int timestampStep = 160;
	
	private int ssrc;
	
	/**
	 * @param ssrc source identifier, only its lowest byte is written
	 * @param timestampStep timestamp increment per non-marker header
	 */
	public RtpHeader(int ssrc, int timestampStep) {
		this.ssrc = ssrc;
		this.timestampStep = timestampStep;
	}
	
	public byte[] buildHeader(boolean marker) {
		byte[] b = new byte[4];
		
		// Bits from high to low: padding, extension, then a six-bit payload type; with the
		// defaults 0, 0 and 5 the byte is 0x05. A payload type above 63 spills into the extension
		// bit.
		int firstWord = 0;
		firstWord = firstWord | padding;
		firstWord = (firstWord << 1) | extension;
		
		firstWord = (firstWord << 6) | payloadType;
		
		b[0] = ByteUtil.intToBytes(this.ssrc)[3];
		b[1] = ByteUtil.intToBytes(firstWord)[3];
		if (!marker)
			timestamp += timestampStep;
		byte[] timestamps = ByteUtil.intToBytes(timestamp);
		// Only the low 16 bits of the timestamp are written, so the written value wraps every
		// 65536 ticks.
		b[2] = timestamps[2];
		b[3] = timestamps[3];
		
		return b;
	}

	public int getSsrc() {
		return ssrc;
	}

	public void setSsrc(int ssrc) {
		this.ssrc = ssrc;
	}

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public int getExtension() {
		return extension;
	}

	public void setExtension(int extension) {
		this.extension = extension;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Builds one marker header for SSRC 5 with step 160 and discards it; the timestamp stays zero.
	 */
	public static void selfTest(String[] args) {
		RtpHeader header = new RtpHeader(5, 160);
		header.buildHeader(true);
	}
	
}
