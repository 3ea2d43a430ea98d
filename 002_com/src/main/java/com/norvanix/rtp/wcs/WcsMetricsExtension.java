/*
 * WCS metrics extension, flagged 8888, with eight big-endian bytes: packetsLost in 16 bits, jitter
 * in 16 bits, then delay in 32 bits. parse and getData mirror that layout.
 */
package com.norvanix.rtp.wcs;

import com.norvanix.rtp.AbstractHeaderExtension;
import com.norvanix.rtp.HeaderExtensionType;

/**
 * Metrics for the current packet
 */
public class WcsMetricsExtension extends AbstractHeaderExtension {

	public static final short METRICS_TYPE = 8888;

	private final int packetsLost;

	private final int delay;

	private final int jitter;

	public WcsMetricsExtension(int packetsLost, int delay, int jitter) {
		super(HeaderExtensionType.WCS_METRICS);
		this.packetsLost = packetsLost;
		this.delay = delay;
		this.jitter = jitter;
	}

	public static WcsMetricsExtension parse(byte[] data) {
		int packetsLost;
		int delay;
		int jitter;
		// Data shorter than eight bytes, or null, gives all three metrics as 0.
		if (data != null && data.length >= 8) {
			// The high byte is not masked, so it keeps its sign: bytes 0xFF 0xFE give -2, not
			// 65534. jitter is read the same way.
			packetsLost = data[0] << 8 | (data[1] & 0xFF);
			jitter = data[2] << 8 | (data[3] & 0xFF);
			delay = (data[4] & 0xFF) << 24 | (data[5] & 0xFF) << 16 | (data[6] & 0xFF) << 8 | (data[7] & 0xFF);
		} else {
			packetsLost = 0;
			delay = 0;
			jitter = 0;
		}
		return new WcsMetricsExtension(packetsLost, delay, jitter);
	}

	@Override
	public byte[] getData(int padding) {
		// The padding argument is not used, and the output is always the eight bytes that
		// getLength reports.
		return new byte[]{(byte) ((packetsLost >> 8) & 0xFF),
				(byte) (packetsLost & 0xFF),
				(byte) ((jitter >> 8) & 0xFF),
				(byte) (jitter & 0xFF),
				(byte) ((delay >> 24) & 0xFF),
				(byte) ((delay >> 16) & 0xFF),
				(byte) ((delay >> 8) & 0xFF),
				(byte) (delay & 0xFF)};
	}

	@Override
	public short getFlags() {
		return METRICS_TYPE;
	}

	@Override
	public int getLength() {
		return 8;
	}

	public int getPacketsLost() {
		return packetsLost;
	}

	public int getDelay() {
		return delay;
	}

	public int getJitter() {
		return jitter;
	}

}
