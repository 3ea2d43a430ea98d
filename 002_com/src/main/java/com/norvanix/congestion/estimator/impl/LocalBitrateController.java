/*
 * Compares the locally measured send rate with a requested bitrate and raises overuse through an
 * OveruseListener. onPacketSent feeds the rate window. Each setRequestedBitrate stores the request
 * and fires an event if the rate is too high and the last event is older than the configured
 * interval. onSendTick only logs the two rates, at most once per SEND_INTERVAL_MS.
 */
package com.norvanix.congestion.estimator.impl;

import com.norvanix.congestion.estimator.OveruseListener;
import com.norvanix.media.stats.BitrateWindow;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;

@Deprecated
public class LocalBitrateController {
	public final static long SEND_INTERVAL_MS = 500;

	// logging
	private WCSClient client;
	private static final String LOGGER_NAME = "LocalBitrateController";
	private Logger logger;

	private BitrateWindow rateCounter = new BitrateWindow();
	private long requestedBitrate = -1;
	
	private long lastSendTime = -1;
	private long lastEventTime = -1;
	private OveruseListener listener;
	
	private double kThreshold = Settings.WEBRTC_CC2_LOCAL_K_THRESHOLD.getValue();
	private long eventInterval = Settings.WEBRTC_CC2_LOCAL_CONGESTION_EVENT_INTERVAL.getValue();
		
	public LocalBitrateController(WCSClient wsClient, OveruseListener listener) {
		this.client = wsClient;
		this.logger = client.getLogger(LOGGER_NAME);
		this.listener = listener;
	}
	
	public void onPacketSent(RtpPacket packet) {
		this.rateCounter.record(packet.getSize(), System.currentTimeMillis());
	}
	
	public void setRequestedBitrate(long bitrate) {
		requestedBitrate = bitrate;
		
		long now = System.currentTimeMillis();
		if (isOveruse(now) && isEventDue(now)) {
			// The event time is stamped before the listener runs, so a listener that calls back
			// into setRequestedBitrate does not fire a second event.
			lastEventTime = now;
			listener.onOveruse(rateCounter.getRate(now), requestedBitrate);
		}
	}
	
	private boolean isOveruse(long now) {
		if (requestedBitrate == -1)
			return false;
		
		// Example: a request of 1000000 and a kThreshold of 0.2 give a margin of 200000, so
		// overuse means a send rate above 1200000; -1 means no request yet.
		long maxThreshold = (long)(requestedBitrate * kThreshold);
		if (rateCounter.getRate(now) > requestedBitrate + maxThreshold)
			return true;

		return false;
	}
	
	private boolean isEventDue(long now) {
		if (lastEventTime == -1)
			return true;
		
		// The comparison is strict, so an event exactly eventInterval after the last one is held
		// back.
		if (now - lastEventTime > eventInterval)
			return true;
		
		return false;
	}

	public long getTimeUntilNextSend() {
		// Returns 0 before the first tick, so the first onSendTick logs at once; after that the
		// result goes negative when a tick is overdue.
		if (lastSendTime < 0)
			return 0;
		
		return lastSendTime + SEND_INTERVAL_MS - System.currentTimeMillis();
	}
	
	public void onSendTick() {
		if (getTimeUntilNextSend() <= 0) {
			if (logger.isDebugEnabled()) {
				long now = System.currentTimeMillis();
				logger.debug("sending_bitrate " + rateCounter.getRate(now));
				logger.debug("requested_bitrate " + requestedBitrate);
			}
			
			lastSendTime = System.currentTimeMillis();
		}
	}
}
