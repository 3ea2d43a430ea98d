/*
 * Groups the packets of one stream into frames by RTP timestamp, or by sender millisecond
 * timestamp when sync timestamps are enabled, and compares each finished frame with the one before
 * it. The arrival-time delta minus the send-time delta, together with the frame size difference,
 * feeds a two-state Kalman filter whose slope and offset track the queuing delay trend. Each
 * filter step calls detect, which scales the offset into a trend, compares it with an adaptive
 * threshold and sets the NORMAL, OVERUSING or UNDERUSING state. Callers feed packets to update and
 * read back the state, noise variance and last arrival time.
 */
package com.norvanix.bwe.remote.control;

import com.norvanix.bwe.remote.MathUtils;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;

import org.slf4j.Logger;

public class OveruseDetector {
    /**
     * At most this many recent send-time deltas are kept for the minimum frame period.
     */
    public static final int WINDOW_SIZE = 60;

    /**
     * When true, packets whose sender millisecond timestamp is non-negative are grouped by that
     * value instead of the RTP timestamp; read once from settings when the class loads.
     */
    public static boolean useSyncTs = Settings.WEBRTC_CC_USE_SYNC_TS.getValue();

    // Per frame information
    class TimingFrame {
        long size = 0;
        /**
         * Arrival time of the frame's latest packet; -1 until a packet arrives, and a previous
         * frame with -1 yields no delta.
         */
        long completeTimeMs = -1;
        /**
         * RTP timestamp shared by the frame's packets, -1 when no frame is open.
         */
        long timestamp = -1;
        /**
         * Sender millisecond timestamp, -1 when the frame is keyed by RTP timestamp alone.
         */
        long timestampMs = -1;

        public TimingFrame() {}

        /**
         * Copies every field, so the previous frame keeps its own values while the current frame
         * object is reused.
         */
        public void copyTo(TimingFrame frame) {
            frame.size = size;
            frame.completeTimeMs = completeTimeMs;
            frame.timestamp = timestamp;
            frame.timestampMs = timestampMs;
        }
    }

    TimingFrame currentFrame;
    TimingFrame previousFrame;
    // Kalman filter
    KalmanState estimate;
    /**
     * Count of frame deltas fed to the filter, capped at 1000; it gates detection, scales the
     * trend and picks the noise smoothing rate.
     */
    int numOfDeltas;
    double slope;
    double offset;
    double[][] estimateCovariance;
    double[] processNoise;
    double avgNoise;
    double varNoise;
    /**
     * Adaptive detection threshold on the scaled offset, kept between 6 and 600 by
     * updateThreshold.
     */
    double threshold;
    ArrayList<Double> tsDeltaHistory;
    // Delay detector
    double prevOffset;
    /**
     * Accumulated over-threshold send time in ms; -1 means the timer is not running.
     */
    double timeOverUsing;
    int overUseCounter;
    BandwidthUsage state;
    /**
     * Arrival time of the latest packet, -1 before any; the estimator uses it to drop detectors
     * that have gone quiet.
     */
    long lastArrivalMs;

    long lastUpdateMs = -1;
    /**
     * Used when the trend is under the threshold, which then sinks slowly toward it; the down gain
     * applies when the trend is above and raises the threshold faster.
     */
    double thresholdGainUp = 0.00018;
    double thresholdGainDown = 0.01;
    double maxAdaptOffset = 15.0;
    double overUseThreshold = 150.0;

    private Logger logger;
    private static final String LOGGER_NAME = "OveruseDetector";

    /**
     * Adds one packet to the open frame; a packet with a new timestamp closes it. Example: frames
     * at RTP ts 0, 3000, 6000 — the packet at 3000 only shifts frame 0 to previous, and the packet
     * at 6000 closes frame 3000 and feeds a 33.3 ms send delta against frame 0.
     */
    void update(int size, long tsDeltaMs, long timestamp, long packetArrivalMs) {
        boolean complete;

        // Recorded before any early return, so out-of-order packets still keep the detector from
        // counting as stale.
        lastArrivalMs = packetArrivalMs;

        complete = (timestamp != currentFrame.timestamp);

        if (tsDeltaMs>=0 && useSyncTs) {
            // Both frames lacking a millisecond timestamp means grouping so far used RTP
            // timestamps, or nothing yet, so timing restarts before millisecond grouping begins.
            if (previousFrame.timestampMs==-1L && currentFrame.timestampMs==-1L) {
                resetTiming();
            }
            // In this mode a frame ends when the millisecond timestamp changes, overriding the
            // RTP-based test.
            complete = tsDeltaMs!=currentFrame.timestampMs;
        }

        if (currentFrame.timestamp == -1) {
            currentFrame.timestamp = timestamp;
            currentFrame.timestampMs = tsDeltaMs;
        } else if (!isInOrder(timestamp, tsDeltaMs)) {
            // A late packet is dropped entirely: its size is added to no frame.
            logger.debug("Packet is not in order, return");
            return;
        } else if (complete) {
            logger.trace("Current frame ts " + currentFrame.timestamp + ", previous ts " + previousFrame.timestamp);
            // A delta needs two frames with arrival times, so the first closed frame only becomes
            // the previous frame.
            if (previousFrame.completeTimeMs >= 0) {
                long[] tDelta = new long[] {0};
                double[] tsDelta = new double[] {0.0};
                calcDeltas(currentFrame, previousFrame, tDelta, tsDelta);
                updateKalman(tDelta[0], tsDelta[0], currentFrame.size, previousFrame.size);
            }
            // Shift before restarting the current frame; the size reset makes the packet added
            // below the new frame's first bytes.
            currentFrame.copyTo(previousFrame);
            currentFrame.timestamp = timestamp;
            currentFrame.timestampMs = tsDeltaMs;
            currentFrame.size = 0;
        }
        currentFrame.size += size;
        // A frame's completion time is the arrival of its last packet seen so far.
        currentFrame.completeTimeMs = packetArrivalMs;
    }	

    BandwidthUsage getState() {
        return state;
    }

    double getVarNoise() {
        return varNoise;
    }

    long getLastArrivalMs() {
        return lastArrivalMs;
    }

    /**
     * Clears the open frame and makes the previous frame identical, so the next closed frame
     * yields no delta; the millisecond timestamp is left as it is.
     */
    void resetTiming() {
        currentFrame.size = 0;
        currentFrame.completeTimeMs = -1;
        currentFrame.timestamp     = -1;
        currentFrame.copyTo(previousFrame);
    }

    /**
     * Writes its results into one-element arrays: arrival delta and send delta, both in ms.
     */
    void calcDeltas(TimingFrame current, TimingFrame previous,
                    long[] tDelta, double[] tsDelta) {
        numOfDeltas++;
        if (numOfDeltas > 1000) {
            numOfDeltas = 1000;
        }

        if (current.timestampMs==-1L) {
            // The mask takes the difference modulo 2^32, so a wrapped timestamp still gives a
            // small positive delta; 3000 ticks give 33.3 ms.
            tsDelta[0] = ((current.timestamp - previous.timestamp) & 0xFFFFFFFFL)/90.0;// 90 kHz RTP clock ticks to milliseconds
        } else {
            tsDelta[0] = current.timestampMs - previous.timestampMs;
        }

        tDelta[0] = current.completeTimeMs - previous.completeTimeMs;
        // Only the millisecond branch can go negative; its magnitude is used instead.
        if (tsDelta[0]<0.0) {
            logger.warn("TS delta " + tsDelta[0] + ", current frame ts " + current.timestamp + ", previous ts " + previous.timestamp);
            tsDelta[0] = Math.abs(tsDelta[0]);
        }
    }

    /**
     * RTP-keyed frames compare with wraparound; millisecond-keyed frames need a timestamp not
     * below the current one, equal meaning the same frame; otherwise any packet passes.
     */
    boolean isInOrder(long timestamp, long timestampMs) {
        if (currentFrame.timestampMs==-1L && currentFrame.timestamp>-1L) {
            return isNewer(timestamp, currentFrame.timestamp);
        } else if (currentFrame.timestampMs>0) {
            return timestampMs >= currentFrame.timestampMs;
        }
        return true;
    }

    boolean isNewer(long timestamp, long otherTimestamp) {
        // Newer means less than half the 32-bit range ahead modulo 2^32, equal included; for
        // example 5 is newer than 0xFFFFFFF0 because the masked difference is 21.
        return (((timestamp - otherTimestamp) & 0xFFFFFFFFL) < 0x80000000L);
    }

    /**
     * Runs one filter step on a frame pair, modelling the delay variation as slope times the byte
     * size difference plus offset.
     */
    void updateKalman(long tDeltaCorrected, double tsDeltasSum, long size, long prevSize) {
        if (logger.isTraceEnabled()) logger.trace("Update kalman " + tsDeltasSum + " size " + size + " prev size " + prevSize);
        // This call also stores the new send delta in the history.
        double minFramePeriod = minOverHistory(tsDeltasSum);
        double drift = getDrift();
        // With drift fixed at 1.0 this is arrival delta minus send delta; 40 ms arrival against
        // 33.3 ms send gives 6.7 ms of added delay.
        double tTsDelta = tDeltaCorrected - tsDeltasSum/drift;
        double fsDelta = (double) size - prevSize;
        double scaleFactor = minFramePeriod / (1000.0 / 30.0);

        // Update state
        // X = (h' H)Xhat(-) + h' z[k]
        // p = (h' H)P(-) h + R
        // k = P(-) h p^-1
        // Xhat(+) = Xhat(-) + k (z[k] − h Xhat(-))
        // P(+) = (I − k h')(H P(-)) + h' Q h
        // where h = [tsDeltas[k], 1]
        //       z[k] = tDelta[k]*(tsDeltas[k]/drift) - Xhat(-) h
        //       R = varNoise
        //       H = [E[0][0], E[0][1]]
        //           [E[1][0], E[1][1]]
        //       Q = [processNoise[0], 0]
        //           [0, processNoise[1]]

        estimateCovariance[0][0] += processNoise[0];
        // Process noise is added to both diagonal variances before the measurement update, so
        // slope and offset keep their ability to move.
        estimateCovariance[1][1] += processNoise[1];

        if (logger.isTraceEnabled())
            logger.trace("min_frame_period " + minFramePeriod + " drift " + drift + " t_ts_delta " + tTsDelta + " fs_delta " + fsDelta + " scale_factor " + scaleFactor +
                    " E[0][0] " + estimateCovariance[0][0] + " E[1][1] " + estimateCovariance[1][1]);

        // When the offset heads back while over- or under-using, the offset variance gets ten
        // times the process noise so the filter follows the recovery faster.
        if ((state == BandwidthUsage.OVERUSING && offset < prevOffset) ||
                (state == BandwidthUsage.UNDERUSING && offset > prevOffset)) {
            estimateCovariance[1][1] += 10.0 * processNoise[1];
        }

        double[] h = {fsDelta, 1.0};
        double[] eh = {estimateCovariance[0][0] * h[0] + estimateCovariance[0][1] * h[1],
                estimateCovariance[1][0] * h[0] + estimateCovariance[1][1] * h[1]};

        // Residual is the measured variation minus what the model predicts for this size
        // difference.
        double residual = tTsDelta - slope*h[0] - offset;

        boolean stableState = (state.equals(BandwidthUsage.NORMAL));
        // Residuals beyond three standard deviations are clipped to that bound before entering the
        // noise estimate, so one spike cannot inflate the variance; since varNoise is at least 1,
        // the bound is at least 3 ms.
        double maxResidual = 3.0 * Math.sqrt(varNoise);

        // Only update the noise estimate if we're not over-using. beta is a function of alpha and
        // this filter is already ok with not adjusting the estimate if we are over-using.
        if (Math.abs(residual) < maxResidual) {
            updateNoise(residual, minFramePeriod , stableState);
        } else {

            updateNoise(residual < 0 ? -maxResidual : maxResidual, minFramePeriod, stableState);

        }
        // Innovation variance h'Eh plus the measurement noise; both gains divide by it.
        double denom = varNoise + h[0] * eh[0] + h[1] * eh[1];

        if (logger.isTraceEnabled())
            logger.trace("Eh[0] " + eh[0] + " Eh[1] " + eh[1] + " residual " + residual + " stable_state " + stableState + " denom " + denom);

        double[] k = { eh[0] / denom,
                eh[1] / denom};

        double[][] ikh = {{ 1.0 - k[0] * h[0],
                -k[0] * h[1]},
                {-k[1] * h[0],
                        1.0 - k[1] * h[1]}};

        // Row 0 is overwritten first, so its old values are kept for computing row 1.
        double e00 = estimateCovariance[0][0];
        double e01 = estimateCovariance[0][1];

        // p = (I-kh)*P'(-)
        estimateCovariance[0][0] = e00 * ikh[0][0] + estimateCovariance[1][0] * ikh[0][1];
        estimateCovariance[0][1] = e01 * ikh[0][0] + estimateCovariance[1][1] * ikh[0][1];
        estimateCovariance[1][0] = e00 * ikh[1][0] + estimateCovariance[1][0] * ikh[1][1];
        estimateCovariance[1][1] = e01 * ikh[1][0] + estimateCovariance[1][1] * ikh[1][1];

        // The covariance must stay positive semi-definite; this is checked only when assertions
        // are enabled.
        assert (estimateCovariance[0][0] + estimateCovariance[1][1] >= 0 &&
                estimateCovariance[0][0] * estimateCovariance[1][1] - estimateCovariance[0][1] * estimateCovariance[1][0] >= 0 &&
                estimateCovariance[0][0] >= 0);
        if (logger.isTraceEnabled()) logger.trace("slope " + slope + " k " + k[0] + " res " + residual);

        slope += k[0] * residual;
        // Saved before the update so detect and the next step can tell whether the offset is
        // rising or falling.
        prevOffset = offset;
        if (logger.isTraceEnabled()) logger.trace("offset " + offset + " k " + k[1] + " res " + residual);
        offset += k[1] * residual;

        detect(tsDeltasSum);
    }

    /**
     * Returns the smallest of the stored deltas and the new one, then stores the new one, dropping
     * the oldest once 60 are held. Example: history 33.3 and 40 with new 20 returns 20.
     */
    double minOverHistory(double tsDelta) {
        double minValue = tsDelta;
        if (tsDeltaHistory.size() >= WINDOW_SIZE) {
            tsDeltaHistory.remove(0);
        }

        for (Double v: tsDeltaHistory) {
            minValue = MathUtils.min(v, minValue);
        }
        tsDeltaHistory.add(tsDelta);
        return minValue;
    }

    /**
     * Exponential mean and variance of residuals, smoothed per frame period: beta = (1 -
     * alpha)^(period*30/1000), so a 33.3 ms period gives an exponent near 1 and beta about 0.99
     * early on, 0.998 after 300 deltas.
     */
    void updateNoise(double residual, double tsDelta, boolean stableState) {
        if (!stableState) {
            return;
        }
        double alpha = 0.01;
        if (numOfDeltas > 300) {
            alpha = 0.002;
        }
        double beta = Math.pow(1.0-alpha, tsDelta*30.0/1000.0);
        avgNoise = beta*avgNoise + (1-beta)*residual;
        varNoise = beta*varNoise + (1-beta)*(avgNoise - residual)*(avgNoise - residual);

        // The floor keeps the gain denominator and the residual bound from collapsing.
        if (varNoise < 1.0)
            varNoise = 1.0;
    }

    /**
     * Moves the threshold toward |trend| in proportion to elapsed ms. Example: threshold 50, trend
     * 60, 50 ms elapsed gives 50 + 0.01·10·50 = 55; trend 10 gives 50 + 0.00018·(-40)·50 = 49.64.
     */
    void updateThreshold(double modifiedTrend, long nowMs) {
        // The first call only starts the clock, so it adapts by zero.
        if (lastUpdateMs == -1) {
            lastUpdateMs = nowMs;
        }
        if (Math.abs(modifiedTrend) > threshold + maxAdaptOffset) {
            // Avoid adapting the threshold to big latency spikes, caused by e.g.,
            // a sudden drop in available capacity.
            lastUpdateMs = nowMs;
            return;
        }

        double gain = Math.abs(modifiedTrend) < threshold ?
                thresholdGainUp : thresholdGainDown;
        threshold += gain * (Math.abs(modifiedTrend) - threshold) * (nowMs - lastUpdateMs);
        threshold = Math.min(Math.max(threshold, 6.0), 600.0);
        lastUpdateMs = nowMs;
    }

    /**
     * Scales the offset by the delta count, capped at 60, and sets the state. Overuse needs the
     * trend above threshold for more than 150 ms of send time over at least two samples with a
     * non-falling offset; with 40 ms deltas the timer runs 20, 60, 100, 140, 180 and the fifth
     * sample switches to OVERUSING.
     */
    BandwidthUsage detect(double tsDelta) {
        if (logger.isTraceEnabled()) logger.trace("Detect num of deltas " + numOfDeltas);
        if (numOfDeltas < 2) {

            // With too few deltas the stored state is left unchanged and NORMAL is returned.
            return BandwidthUsage.NORMAL;
        }
        double modifiedTrend = MathUtils.min(numOfDeltas, 60) * offset;
        logger.trace("T is " + modifiedTrend + " threshold " + threshold);
        if (modifiedTrend > threshold) {
            if (timeOverUsing == -1) {
                // Initialize the timer. Assume that we've been
                // over-using half of the time since the previous
                // sample.
                timeOverUsing = tsDelta / 2.0;
            } else {
                // Increment timer
                timeOverUsing += tsDelta;
            }
            overUseCounter++;
            // While the timer builds up, the previous state is kept.
            if (timeOverUsing > overUseThreshold && overUseCounter > 1) {
                if (offset >= prevOffset) {
                    timeOverUsing = 0;
                    overUseCounter = 0;
                    state = BandwidthUsage.OVERUSING;
                }
            }
        } else if (modifiedTrend < -threshold) {
            timeOverUsing = -1;
            overUseCounter = 0;
            state = BandwidthUsage.UNDERUSING;
        } else {
            timeOverUsing = -1;
            overUseCounter = 0;
            state = BandwidthUsage.NORMAL;
        }

        // The latest packet arrival serves as the clock for threshold adaptation.
        updateThreshold(modifiedTrend, lastArrivalMs);
        return state;
    }

    double getDrift() {
        return 1.0;
    }

    public OveruseDetector(WCSClient client) {
        logger = client.getLogger(LOGGER_NAME);

        reset();
    }

    /**
     * reset - Resets the estimates to their initial values
     */
    private void reset() {
        // Starting values come from KalmanState; the covariance and process noise arrays are the
        // same objects it holds, so filter steps modify them in place.
        estimate = new KalmanState();
        currentFrame	= new TimingFrame();
        previousFrame	= new TimingFrame();
        numOfDeltas = 0;
        slope = estimate.slope;
        offset = estimate.offset;
        estimateCovariance = estimate.estimateCovariance;
        processNoise = estimate.processNoise;
        avgNoise = estimate.avgNoise;
        varNoise = estimate.varNoise;
        threshold = estimate.threshold;
        tsDeltaHistory = new ArrayList<Double>();
        prevOffset = 0.0;
        timeOverUsing = -1;
        overUseCounter = 0;
        state = BandwidthUsage.NORMAL;
        lastArrivalMs = -1;
    }
}
