/*
 * Splits one RTP payload of AAC data into AccessUnit objects, in two passes over the same buffer.
 * The first pass reads the AU-header section and turns each 16-bit header into a sized unit with
 * its own RTP timestamp and millisecond time. The second pass reads each unit's bytes in header
 * order, after skipPadding has passed over any padding header in front of it. Units are dropped
 * from the first one whose byte count does not fit the remaining data.
 */
package com.norvanix.media.rtp.aac;

import java.util.Vector;

import org.jboss.netty.buffer.ChannelBuffer;

import com.norvanix.rtp.packet.RtpPacket;

public class AacDepacketizer {
	
	/*
	Fields	 | SHORT HEADER   | LONG HEADER    |
--------------------------------------------|
AU-headers-	 | 13             | 16             |
length                                      |
--------------------------------------------|
AU-Index	 | 3              | 0              |
--------------------------------------------|
AU-Index-	 | 3              | 0              |
delta                                       |
--------------------------------------------|
CTS-flag	 | 0              | 1              |
--------------------------------------------|
CTS-delta	 | 0              | 0 / 8 / 16 / 24|
--------------------------------------------|
DTS-flag	 | 0              | 1              |
--------------------------------------------|
DTS-delta	 | 0              | 0 / 8 / 16 / 24|
--------------------------------------------|
RAP-flag	 | 0              | 1              |
--------------------------------------------|
Stream-state | 0              | 6              |
--------------------------------------------|
	 */

	
	
	private static final int SIZE_MASK = 0x0FFF;
	/**
	 * Byte counts that skipPadding skips past a padding header: SHORT_HEADER_BYTES when the flag
	 * bit is set, LONG_HEADER_BYTES when it is clear.
	 */
	private static final int SHORT_HEADER_BYTES = 7;
	private static final int LONG_HEADER_BYTES = 9;
	
	private AuMode mode;
	private String config;
	private int sizeLengthBits = 13;
	private int indexLengthBits = 3;
	private int indexDeltaLengthBits = 3;
	
	public AacDepacketizer(AuMode mode) {
		this.mode = mode;
	}
	
	public void setConfig(String config) {
		this.config = config;
	}

	public Vector<AccessUnit> unpack(RtpPacket packet, int clockRate) {
		return parseAccessUnits(packet.getPayload(), packet.getTimestamp(), packet.getTimeMs(), clockRate);
	}
	
	public Vector<AccessUnit> parseAccessUnits(ChannelBuffer packet, long timestamp, long timeMs, int clockRate) {
		Vector<AccessUnit> accessUnits = new Vector<AccessUnit>();
		
		// Without the 2-byte AU-headers-length field there is nothing to parse, so an empty list
		// is returned.
		if (packet.readableBytes() < 2) {
			return accessUnits;
		}
		
		// The field counts bits, and each header here is 16 bits wide. For example, 0x0030 (48
		// bits) gives three headers.
		int headersLength = packet.readUnsignedShort() / 16;
		
		double ms = timeMs;
		
		// The loop stops early when the payload holds fewer headers than the length field claims.
		for (int i = 0; i < headersLength && packet.readableBytes() >= 2; i++) {
			int headers = packet.readUnsignedShort();
			// The top 13 bits give the unit size and the low 3 bits the index. For example, 0x0C08
			// gives size 385 and index 0.
			int size = headers >> 3;
			int index = headers & 0x7;
			long unitTimeMs = (long)Math.floor(ms);
			AccessUnit unit = new AccessUnit(size, timestamp, unitTimeMs);
			accessUnits.add(unit);
			timestamp += 1024;
			// Each unit is 1024 samples long. At clockRate 44100 that is about 23.22 ms, so three
			// units starting at 0 get times 0, 23 and 46 after the floor.
			ms += (1024.0 / clockRate) * 1000.0;
		}
		
		for (int i = 0; i < accessUnits.size(); i++) {
			AccessUnit unit = accessUnits.get(i);
			skipPadding(packet, unit);
			int length = unit.getRemaining();
			// A negative length, or data shorter than the declared size, cuts the list here: this
			// unit and all later ones are dropped.
			if (length < 0 || length > packet.readableBytes()) {
				accessUnits.setSize(i);
				break;
			}
			// setData replaces the unit's remaining count with the length of the array it is
			// given.
			unit.setData(packet.readBytes(length).array());
		}
		
		return accessUnits;
	}
	
	private void skipPadding(ChannelBuffer packet, AccessUnit unit) {
		if (packet.readableBytes() < 2) {
			return;
		}
		int packetOffset = packet.readerIndex();
		int asInt = packet.getUnsignedShort(packetOffset);
		
		// A size field of all ones (0xFFF in bits 4 to 15) marks a padding header rather than a
		// real unit.
		boolean paddded = ((asInt >> 4) & SIZE_MASK) == SIZE_MASK;
		if (paddded) {
			// The lowest bit picks the header length: clear means 9 bytes, set means 7.
			boolean longHeader = (asInt & 0x1) == 0;
			int headerSizeBytes = longHeader ? LONG_HEADER_BYTES : SHORT_HEADER_BYTES;
			// If the buffer is too short for the whole header, nothing is skipped.
			if (headerSizeBytes > packet.readableBytes()) {
				return;
			}
			packet.skipBytes(headerSizeBytes);
			// The skipped header bytes are taken off the unit's remaining size, so the data read
			// afterwards is that much shorter.
			unit.consume(headerSizeBytes);
		}
	}
	
	private byte[] buildAdtsHeader(int packetSize) {
		int a = 1;
	    int b = 7; // rate
	    int c = 1;
	    packetSize = packetSize + 7;
	    byte[] ret = new byte[7];
	    ret[0] = (byte) 0xFF;
	    ret[1] = (byte) 0xF9;
	    ret[2] = (byte) (((a - 1) << 6) + (b << 2) + (c >> 2));
	    ret[3] = (byte) (((c & 3) << 6) + (packetSize >> 11));
	    ret[4] = (byte) ((packetSize & 0x7FF) >> 3);
	    ret[5] = (byte) (((packetSize & 7) << 5) + 0x1F);
	    ret[6] = (byte) 0xFC;
	    return ret;
	}

}
