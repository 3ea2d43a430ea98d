/*
 * Contract for an estimator fed by incoming RTP packets and by loss, capacity and RTT updates,
 * which callers poll through updateIfDue and read back as a target bitrate and an estimate.
 */
package com.norvanix.congestion.estimator;

import com.norvanix.rtp.packet.RtpPacket;

public interface BitrateEstimator {
	long MAX_INTERVAL_MS = 2000;
	long MIN_INTERVAL_MS = 500;

	void onIncomingPacket(RtpPacket packet);

	void removeStream(long ssrc);

	long getTargetBitrate();

	void onLossNotified(int loss);

	void onCapacityChanged(int capacity);

	void setBitrateLimits(long minBitrate, long maxBitrate);

	void updateIfDue();

	long getTimeUntilNextUpdate();

	void onRttUpdate(long rt, long time);

	long getEstimate();
}
