package com.norvanix.server.rtmfp.packet;

import com.norvanix.server.rtmfp.HandshakeCrypto;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.io.ByteReader;
import com.norvanix.server.rtmfp.util.HexUtil;

/**
 * Base class for RTMFP packets.
 */
public class RtmfpPacket implements ByteSink{

	protected int sessionId;
	protected byte marker;
	protected short time;
	protected short echoTime;
	protected long timestamp;

	{
		sessionId = 0;
	}

	/**
	 * 
	 * @return a string which describes this message
	 */
	public String describe() {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("sessionId: %d\n", sessionId));
		sb.append(String.format("marker: %s\n", HexUtil.byteToHex(marker)));
		sb.append(String.format("time: %d\n", time));
		sb.append(String.format("echoTime: %d\n", echoTime));
		return sb.toString();
	}

	/**
	 * Get the RTMFP session ID
	 * 
	 * @return the session id
	 */
	public int getSessionId() {
		return sessionId;
	}

	/**
	 * Set the RTMFP session ID in the packet
	 * 
	 * @param id
	 *            The session id to set
	 */
	public void setSessionId(int id) {
		sessionId = id;
	}

	/**
	 * 
	 * @return the payload of this packet
	 */
	byte[] payload() {
		// The base packet has no payload and returns a new empty array each call.
		byte[] newBytes = new byte[0];
		return newBytes;
	}

	/**
	 * @return the marker
	 */
	public byte getMarker() {
		return marker;
	}

	/**
	 * @param marker
	 *            the marker to set
	 */
	public void setMarker(byte marker) {
		this.marker = marker;
	}

	/**
	 * @return the time
	 */
	public short getTime() {
		return time;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(short time) {
		this.time = time;
	}

	/**
	 * @return the echoTime
	 */
	public short getEchoTime() {
		return echoTime;
	}

	/**
	 * @param echoTime
	 *            the echoTime to set
	 */
	public void setEchoTime(short echoTime) {
		this.echoTime = echoTime;
	}

	/**
	 * Calculates the checksum and writes it into the buffer.
	 */
	public void writeChecksum(PacketBuffer buffer) {
		ByteReader br = new ByteReader(buffer.getBytes(), buffer.getLength());
		// The first 6 bytes are skipped, so the checksum covers everything from offset 6 to the
		// buffer length.
		br.skip(6);
		short checksum = HandshakeCrypto.computeChecksum(br);
		// The checksum is written at offset 4 and leaves the buffer position at 6 afterwards.
		buffer.setPosition(4);
		buffer.writeShort(checksum);
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public void write(byte[] data) {
	}

}
