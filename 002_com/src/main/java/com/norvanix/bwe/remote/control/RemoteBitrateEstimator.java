/*
 * Estimates a receive-side bitrate target from incoming RTP packets, keeping one overuse detector
 * per SSRC and one incoming-rate meter shared by all streams. Each packet updates the meter and
 * its stream's detector; on entering overuse, or when a further cut is due, rate control is
 * updated at once. Otherwise updateIfDue runs the update at most once per second. An update drops
 * detectors silent for over two seconds, merges their states and noise, feeds rate control and,
 * once its estimate is valid, reports the target to the congestion listener.
 */
package com.norvanix.bwe.remote.control;

import com.norvanix.rtp.util.Clock;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.congestion.estimator.BitrateEstimator;
import com.norvanix.congestion.estimator.CongestionListener;
import com.norvanix.sdk.client.WCSClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;

public class RemoteBitrateEstimator implements BitrateEstimator {
    /**
     * Minimum spacing between periodic updates.
     */
    protected static int ESTIMATE_HOLD_MS = 1000;
    /**
     * A detector with no packet for longer than this is removed.
     */
    protected static int STALE_DETECTOR_MS = 2000;

    Map<Long, OveruseDetector> overuseDetectors;
    InputRateCalc inputRateCalc;
    RateControl rateControl;
    CongestionListener observer;
    /**
     * -1 until the first periodic update, which makes the first call due at once.
     */
    long	lastUpdateTimeMs;

    private Logger logger;
    private static final String LOGGER_NAME = "RemoteBitrateEstimator";
    private final WCSClient client;

    public RemoteBitrateEstimator(WCSClient client, CongestionListener observer) {
        this.observer = observer;
        lastUpdateTimeMs = -1;

        logger = client.getLogger(LOGGER_NAME);
        overuseDetectors = new HashMap<Long, OveruseDetector>();

        inputRateCalc = new InputRateCalc();
        rateControl = new RateControl(client);
        this.client = client;

    }

    @Override
    public void onIncomingPacket(RtpPacket packet) {
        if (logger.isDebugEnabled()) logger.debug("Incoming packet seq " + packet.getSequenceNumber() + " ts " + packet.getTimestamp() + " ts_ms " + packet.getTimestampMs());
        long arrivalMs = packet.getArrivalTimeMs();
        int size = packet.getSize();
        long ssrc = packet.getSsrc();
        long timestamp = packet.getTimestamp();

        // Detectors are created on a stream's first packet.
        if (!overuseDetectors.containsKey(ssrc)) {
            overuseDetectors.put(ssrc, new OveruseDetector(client));
        }
        OveruseDetector detector = overuseDetectors.get(ssrc);

        inputRateCalc.update(size, arrivalMs);

        // Read before the update so a switch into overuse can be told apart from staying in it.
        BandwidthUsage priorState = detector.getState();

        detector.update(size, packet.getTimestampMs(), timestamp, arrivalMs);

        if (logger.isTraceEnabled()) logger.trace("Updated " + detector);

        BandwidthUsage state = detector.getState();
        if (state==BandwidthUsage.OVERUSING) {
            long bitrate = inputRateCalc.getRate(arrivalMs);

            if (logger.isDebugEnabled()) logger.debug("State " + state + " priorState " + priorState + " bitrate " + bitrate);
            // A sustained overuse triggers another cut only when rate control finds enough time
            // passed or the target far above the incoming rate.
            if ((priorState!=BandwidthUsage.OVERUSING
                    || rateControl.shouldReduceFurther(arrivalMs, bitrate)
            )
            ) {
                updateRateControl(arrivalMs);
            }
        }
    }

    /**
     *
     * @return Returns the current incoming bitrate.
     */
    public long getLatestBitrate() {
        // Uses the system clock, while periodic updates use Clock.
        return inputRateCalc.getRate(System.currentTimeMillis());
    }

    @Override
    public void setBitrateLimits(long minBitrate, long maxBitrate) {
        rateControl.setBitrateConfig(minBitrate, maxBitrate);
    }

    @Override
    public void updateIfDue() {
        if (getTimeUntilNextUpdate() > 0) {
            return;
        }
        updateRateControl(Clock.currentTimeMs());
        // Taken after the update, so the update's own duration counts toward the spacing.
        lastUpdateTimeMs = Clock.currentTimeMs();
    }

    @Override
    public long getTimeUntilNextUpdate() {
        if (lastUpdateTimeMs < 0)
            return 0;
        return lastUpdateTimeMs + ESTIMATE_HOLD_MS - Clock.currentTimeMs();
    }

    void updateRateControl(long nowMs) {
        BandwidthUsage bwState = BandwidthUsage.NORMAL;

        double noiseVar = 0;
        Iterator<OveruseDetector> iter = overuseDetectors.values().iterator();
        while (iter.hasNext()) {
            OveruseDetector detector = iter.next();
            long lastArrivalMs = detector.getLastArrivalMs();
            if (lastArrivalMs >= 0 && nowMs - lastArrivalMs > STALE_DETECTOR_MS) {
                if (logger.isDebugEnabled()) logger.debug("Remove overuse detector");

                /**
                 * Some streams could stop receiving and they may become stale after some time. We should delete all info about them
                 * not to send info from garbage to estimate method.
                 */
                iter.remove();
                continue;
            }
            noiseVar += detector.getVarNoise();
            BandwidthUsage detectorState = detector.getState();
            // If several detectors are not NORMAL, the one visited last wins, and HashMap
            // iteration order is unspecified.
            if (!detectorState.equals(BandwidthUsage.NORMAL))
                bwState = detectorState;
        }
        // With no live streams, rate control restarts in HOLD and the listener is not called.
        if (overuseDetectors.isEmpty()) {
            if (logger.isDebugEnabled()) logger.debug("Reset rate control");
            rateControl.resetAndHold();
            return;
        }

        // Mean noise variance over the surviving detectors; the map is non-empty here.
        noiseVar = noiseVar / overuseDetectors.size();
        RateControlInput input = new RateControlInput(
                bwState,
                inputRateCalc.getRate(nowMs),
                noiseVar);
        if (logger.isTraceEnabled()) logger.trace("Update rate control with input " + input);
        BitrateRegion region = rateControl.update(input, nowMs);
        long targetBitrate = rateControl.updateTargetBitrate(nowMs);
        if (logger.isDebugEnabled()) logger.debug("Region " + region + " targetBitrate " + targetBitrate);
        // The listener hears nothing until rate control has a valid estimate.
        if (rateControl.hasValidEstimate()) {
            observer.onCongestion(rateControl.getTargetBitrate());
        }
    }

    @Override
    public long getEstimate() {
        return this.getLatestBitrate();
    }

    /**
     *
     * @param rttMs round-trip time
     * @param nowMs
     */
    @Override
    public void onRttUpdate(long rttMs, long nowMs) {
        // Only the round-trip time is kept; nowMs is ignored.
        rateControl.setRtt(rttMs);
    }

    @Override
    public void removeStream(long ssrc) {
        overuseDetectors.remove(ssrc);
    }

    @Override
    public long getTargetBitrate() {
        // Reports 0 until an estimate is valid, and while no stream is tracked.
        if (!rateControl.hasValidEstimate()) {
            return 0;
        }
        if (this.overuseDetectors.isEmpty()) {
            return 0;
        }
        return rateControl.getTargetBitrate();
    }

    @Override
    public void onLossNotified(int packetLossFactor) {

    }

    @Override
    public void onCapacityChanged(int bitrateLowerBound) {

    }

    void getActiveStreams(ArrayList<Long> ssrcs) {
        // Appends the tracked SSRCs to the caller's list.
        ssrcs.addAll(overuseDetectors.keySet());
    }

}
