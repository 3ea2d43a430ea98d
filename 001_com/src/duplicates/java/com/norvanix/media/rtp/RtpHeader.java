/*
 * Builds a four-byte header from the low byte of the SSRC, a flags byte and a running timestamp
 * that moves forward by a fixed step on each non-initial frame.
 */
package com.norvanix.media.rtp;

import gov.nist.util.ByteUtil;

public class RtpHeader {
	private int ssrc;
	private int paddingBit = 0;
	private int markerBit = 0;
	private int payloadType = 5;
	private int timestamp = 0;
	
	private int timestampStep = 160;
		
	public RtpHeader(int ssrc, int timestampStep){
		this.ssrc = ssrc;
		this.timestampStep = timestampStep;		
	}
	
	/**
	 * Packs padding into bit 7, marker into bit 6 and payload type into bits 0-5 of one byte. For
	 * example, padding 0, marker 1 and type 5 give 0x45.
	 */
	public byte[] buildHeader(boolean frameBegin){
		int bits = 0 | paddingBit;
		bits = (bits << 1) | markerBit;
		bits = (bits << 6) | payloadType;
		byte[] header = new byte[4];
		header[0] = ByteUtil.intToBytes(ssrc)[3]; // LSB 8 bit of 32
		header[1] = ByteUtil.intToBytes(bits)[3]; // LSB 8 bit of 32
		// A frame start reuses the current timestamp, while every other call adds timestampStep
		// first. With step 160, three non-start calls move the timestamp from 0 to 480.
		if(!frameBegin){
			timestamp += timestampStep;
		}		
		byte[] t = ByteUtil.intToBytes(timestamp);
		header[2] = t[2];
		header[3] = t[3];
		return header;
	}
	
	public int getSsrc() {
		return ssrc;
	}
	public void setSsrc(int ssrc) {
		this.ssrc = ssrc;
	}	
	public int getPaddingBit() {
		return paddingBit;
	}
	public void setPaddingBit(int paddingBit) {
		this.paddingBit = paddingBit;
	}
	public int getMarkerBit() {
		return markerBit;
	}
	public void setMarkerBit(int markerBit) {
		this.markerBit = markerBit;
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
	 * Builds one header for ssrc 5 and discards the result.
	 */
	public static void main(String[] args) {
		RtpHeader header = new RtpHeader(5, 160);
		header.buildHeader(true);
	}
}
