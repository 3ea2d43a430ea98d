// Plain stand-in for the host streaming server's API (com.wowza.*, a host program, not served by a
// registry), written from the calls of the plug-in generation of the media code:
// a counter of a given bit width (such as a 32-bit RTP timestamp) carried on past its rollover.
package com.wowza.util;

public class RolloverLong {

	private final long range;
	private long lastRaw = -1;
	private long value;

	public RolloverLong(int bits) {
		this.range = 1L << bits;
	}

	/**
	 * Takes the next raw value; a jump of more than half the range downwards counts as a rollover,
	 * one of more than half the range upwards as a step back over the last rollover.
	 */
	public void set(long raw) {
		raw &= range - 1;
		if (lastRaw < 0) {
			value = raw;
		} else {
			long delta = raw - lastRaw;
			if (delta < -range / 2) {
				delta += range;
			} else if (delta > range / 2) {
				delta -= range;
			}
			value += delta;
		}
		lastRaw = raw;
	}

	public long get() {
		return value;
	}
}
