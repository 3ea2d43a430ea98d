/*
 * Holds one access unit: its bytes, a count of bytes still expected, a sequence number, an RTP
 * timestamp and a time in ms. The time stays -1 unless the size-based constructor sets it. Units
 * are either built from a size, then shrunk with consume and filled with setData, or built
 * directly from their data.
 */
package com.norvanix.media.rtp.aac;

public class AccessUnit {
	
	private byte[] data;
	/**
	 * Starts as the declared size or the data length. consume lowers it, and setData resets it.
	 */
	private int remaining;
	private int sequence;
	private long rtpTimestamp;
	private long timeMs = -1;
	

	@SuppressWarnings("unused")
	private AccessUnit() {
		
	}
	
	public AccessUnit(int dataLength, long rtpTimestamp, long timeMs) {
		this.remaining = dataLength;
		this.rtpTimestamp = rtpTimestamp;
		this.timeMs = timeMs;
	}
	
	public AccessUnit(byte[] data, int sequence, long rtpTimestamp) {
		this.data = data;
		if (data != null) {
			this.remaining = data.length;
		} else {
			this.remaining = 0;
		}
		this.sequence = sequence;
		this.rtpTimestamp = rtpTimestamp;
	}

	public byte[] getData() {
		return data;
	}

	public int getSequence() {
		return sequence;
	}
	
	public long getRtpTimestamp() {
		return rtpTimestamp;
	}
	
	public long getTimeMs() {
		return timeMs;
	}
	
	/**
	 * There is no bounds check, so the count can go negative. AacDepacketizer treats a negative
	 * count as a reason to stop reading units.
	 */
	public void consume(int size) {
		remaining -= size;
	}
	
	public int getRemaining() {
		return remaining;
	}

	/**
	 * Resets remaining to the array length, or to 0 for null, which discards any earlier consume.
	 */
	public void setData(byte[] data) {
		this.data = data;
		if (data != null) {
			this.remaining = data.length;
		} else {
			this.remaining = 0;
		}
	}
	
}
