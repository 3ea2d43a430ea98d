/*
 * Compares the locally sent bitrate with the most recent bitrate requested of it, and raises an
 * overuse event when sending runs too far above the request. onPacketSent feeds a BitrateWindow.
 * onRequestedBitrate stores the request, checks it against that window, and spaces events by a
 * configured interval. sendIfDue only logs the two rates at most every SEND_INTERVAL_MS and sends
 * nothing itself.
 */
package com.norvanix.estimator.controller;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.session.estimator.CongestionListener;
import com.norvanix.media.stats.BitrateWindow;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;

/**
 * Controls local outgoing bitrate
 */
@Deprecated
public class LocalBitrateController {

    public static final long SEND_INTERVAL_MS = 500;

    private WCSClient client;

    private static final String TAG = "LocalBitrateController";

    private Logger logger;

    /**
     * Fraction by which the sending bitrate may exceed the requested one
     */
    private double kThreshold;

    /**
     * How often we can send a congestion event
     */
    private long congestionInterval;

    /**
     * Limits bitrate sending frequency
     */
    private long lastSendTime;

    private BitrateWindow inputFilter = new BitrateWindow();

    private long lastCongestionTime;
    /**
     * -1 means no request yet, which keeps isOverRequested false.
     */
    private long requestedBitrate = -1;

    private CongestionListener listener;

    public LocalBitrateController(WCSClient client, CongestionListener listener) {
        this.kThreshold = Settings.WEBRTC_CC2_LOCAL_K_THRESHOLD.getValue();
        this.lastCongestionTime = -1;
        this.lastSendTime = -1;
        this.requestedBitrate = -1;
        this.congestionInterval = Settings.WEBRTC_CC2_LOCAL_CONGESTION_EVENT_INTERVAL.getValue();
        this.client = client;
        this.logger = client.getLogger(TAG);

        this.listener = listener;
    }

    /**
     * Tracks the local sending bitrate
     */
    public void onPacketSent(RtpPacket packet) {
        inputFilter.record(packet.getSize(), System.currentTimeMillis());
    }

    public void onRequestedBitrate(long bitrate) {
        this.requestedBitrate = bitrate;

        long currentSendTime = System.currentTimeMillis();
        // Both checks must pass; the request is stored even when no event follows.
        if (!isOverRequested(currentSendTime) || !isCongestionIntervalElapsed(currentSendTime)) return;

        // The interval is measured from the last event, not from the last request.
        this.lastCongestionTime = currentSendTime;
        this.listener.onBitrateOveruse(this.inputFilter.getRate(currentSendTime), this.requestedBitrate);
    }

    private boolean isOverRequested(long currentTimeMillis) {
        if (this.requestedBitrate == -1) return false;

        // Example: requested 1000000 with kThreshold 0.2 gives a bound of 200000, so an event
        // needs a send rate above 1200000; the cast truncates the bound.
        long congestionBound = (long) (this.requestedBitrate * this.kThreshold);
        return (this.inputFilter.getRate(currentTimeMillis) > this.requestedBitrate + congestionBound);
    }

    private boolean isCongestionIntervalElapsed(long now) {
        // first congestion
        if (this.lastCongestionTime == -1) return true;

        // Strictly greater, so a request exactly congestionInterval ms after the last event is
        // still held back.
        return (now - this.lastCongestionTime > this.congestionInterval);
    }

    public long timeToNextSend() {
        // Zero before the first send makes the first sendIfDue run at once.
        if (this.lastSendTime < 0) return 0;
        long timeToNext = this.lastSendTime + SEND_INTERVAL_MS - System.currentTimeMillis();
        return timeToNext;
    }

    public void sendIfDue() {
        long timeToNext = timeToNextSend();
        if (timeToNext > 0) return;

        if (logger.isDebugEnabled()) {
            logger.debug("sending_bitrate " + this.inputFilter.getRate(System.currentTimeMillis()));
            logger.debug("requested_bitrate " + this.requestedBitrate);
        }

        // Stamped after logging, so the next slot starts SEND_INTERVAL_MS after this one.
        this.lastSendTime = System.currentTimeMillis();
    }
}
