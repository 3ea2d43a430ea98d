/*
 * Defers the choice of a concrete BitrateEstimator until the first incoming packet, then forwards
 * every call to it. On that packet the settings and the packet's transport-wide congestion-control
 * extension decide between TrafficShaper, DelayController and RemoteBitrateEstimator, and that
 * choice is never revisited. Bitrate limits set before then are cached and applied to the new
 * delegate before it sees its first packet. Other calls made before then are dropped or answered
 * with fixed defaults.
 */
package com.norvanix.congestion.estimator;

import com.norvanix.media.congestion.StreamSession;
import com.norvanix.congestion.estimator2.DelayController;
import com.norvanix.congestion.estimator2.TrafficShaper;
import com.norvanix.bwe.remote.control.RemoteBitrateEstimator;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;

class DelegatingEstimator implements BitrateEstimator {
    private BitrateEstimator delegate;

    private final CongestionListener listener;
    private StreamSession session;

    // logging
    private WCSClient client;
    private static final String LOGGER_NAME = "WrappingEstimator";
    private Logger logger;

    /**
     * True once setBitrateLimits has run, so cached limits are applied only when they were
     * actually given.
     */
    private boolean boundsSet = false;
    private long minBitrate;
    private long maxBitrate;

    public DelegatingEstimator(WCSClient wsClient, CongestionListener congestionListener,
    		StreamSession cb) {
        this.logger = wsClient.getLogger(LOGGER_NAME);
        client = wsClient;

        listener = congestionListener;
        session = cb;
    }

    @Override
    public void onIncomingPacket(RtpPacket packet) {
    	if (delegate != null) {
			delegate.onIncomingPacket(packet);
    	} else {
			boolean useEstimator2 = Settings.WEBRTC_CC2.getValue();
			boolean useFeedback = Settings.WEBRTC_CC2_TWCC.getValue();
			// The extension is checked on this first packet only, so a stream that adds it later
			// keeps the estimator chosen here.
			if (useEstimator2 && useFeedback && packet.hasExtension(HeaderExtensionType.TRANSPORT_WIDE_CC)) {
				logger.info("Create TWCC Responder");
		    	delegate = new TrafficShaper(session);
			} else if (useEstimator2) {
				logger.info("Create cc2 remote bitrate estimator");
				delegate = new DelayController(listener, client.getLogger(session.getName() + "-RBE2"));
			} else {
				logger.info("Create remote bitrate estimator");
				delegate = new RemoteBitrateEstimator(client, listener);
			}

			// Applied before the first packet is forwarded, so the new delegate starts within the
			// limits.
			if (boundsSet)
				delegate.setBitrateLimits(minBitrate, maxBitrate);
			
			delegate.onIncomingPacket(packet);
    	}
    }

    @Override
    public void removeStream(long ssrc) {
        if (delegate != null)
        	delegate.removeStream(ssrc);
    }

    @Override
    public long getTargetBitrate() {
    	if (delegate != null)
    		return delegate.getTargetBitrate();
    	// 0 stands for no target until the first packet has created a delegate.
    	return 0;
    }

    @Override
    public void onLossNotified(int loss) {
    	if (delegate != null)
    		delegate.onLossNotified(loss);
    }

    @Override
    public void onCapacityChanged(int capacity) {
        if (delegate != null)
        	delegate.onCapacityChanged(capacity);
    }

    @Override
    public void setBitrateLimits(long minBitrate, long maxBitrate) {
    	if (delegate != null)
    		delegate.setBitrateLimits(minBitrate, maxBitrate);
    	// Cached even when a delegate already exists, which keeps the stored values current.
    	this.maxBitrate = maxBitrate;
    	this.minBitrate = minBitrate;
    	this.boundsSet = true;
    }

    @Override
    public void updateIfDue() {
	    if (delegate != null)
	    	delegate.updateIfDue();
    }

    @Override
	public long getTimeUntilNextUpdate() {
		if (delegate != null)
			return delegate.getTimeUntilNextUpdate();
		// Without a delegate this returns a fixed remaining duration, like the
		// delegate.
		return 1000;
	}

    @Override
    public long getEstimate() {
    	if (delegate != null)
    		return delegate.getEstimate();
    	return 0;
    }

	@Override
	public void onRttUpdate(long rt, long time) {
		if (delegate != null)
			delegate.onRttUpdate(rt, time);
	}
}
