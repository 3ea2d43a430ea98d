package com.norvanix.congestion.estimator2;

import com.norvanix.bwe.remote.control.BandwidthUsage;
import com.norvanix.bwe.remote.control.InputRateCalc;
import com.norvanix.bwe.remote.control.RateChange;
import com.norvanix.congestion.estimator.BitrateEstimator;
import com.norvanix.congestion.estimator.CongestionListener;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.webrtc.rtcp.congestion.EstimateListener;

import java.util.function.LongConsumer;

import org.slf4j.Logger;

/**
 * Delay based bandwidth estimate of an incoming stream. Packets of one frame (same RTP timestamp)
 * form a group; the change of the delay between consecutive groups feeds the Kalman filter of
 * {@link OveruseEstimator}, whose offset is compared with an adaptive threshold to tell overuse,
 * underuse or normal use of the path. The rate control then lowers the estimate below the incoming
 * rate on overuse, holds it on underuse and raises it otherwise.
 */
public class DelayController implements BitrateEstimator {

    /**
     * RTP video clock in Hz, used when a packet reports no clock rate of its own.
     */
    static final int DEFAULT_CLOCK_RATE = 90000;
    static final double BETA = 0.85;
    static final double INCREASE_PER_SECOND = 1.08;
    static final double OVERUSE_TIME_MS = 10;
    static final double K_UP = 0.0087;
    static final double K_DOWN = 0.039;
    static final double INITIAL_THRESHOLD = 12.5;
    static final int MAX_DELTAS = 60;

    private final LongConsumer listener;
    private final Logger logger;
    private final InputRateCalc incomingRate = new InputRateCalc();

    private OveruseEstimator estimator;
    private BandwidthUsage usage;
    private RateChange rateState;
    private double threshold;
    private double timeOverUsing;
    private int overuseCount;
    private double previousOffset;
    private long lastThresholdUpdateMs;

    /** Current group: first RTP timestamp, last arrival time and size; -1 before the first packet. */
    private long groupTimestamp = -1;
    private long groupArrivalMs;
    private int groupSize;
    private long previousTimestamp = -1;
    private long previousArrivalMs;
    private int previousSize;

    private long firstArrivalMs = -1;
    private long estimate;
    private long minBitrate = 30000;
    private long maxBitrate = 10000000;
    private long lastChangeMs = -1;
    private long rttMs = 200;
    private long nextUpdateMs;

    /**
     * The cast makes this call the private LongConsumer constructor instead of recursing into an
     * overload.
     */
    public DelayController(CongestionListener listener, Logger logger) {
        this((LongConsumer) listener::onCongestion, logger);
    }

    public DelayController(EstimateListener listener, Logger logger) {
        this((LongConsumer) listener::onEstimate, logger);
    }

    private DelayController(LongConsumer listener, Logger logger) {
        this.listener = listener;
        this.logger = logger;
        reset();
    }

    /**
     * Forgets the delay history and the estimate.
     */
    public void reset() {
        // Only the filter and detector state is cleared. Limits, round trip time, incoming rate
        // and the next report time stay as they are.
        estimator = new OveruseEstimator(logger);
        usage = BandwidthUsage.NORMAL;
        rateState = RateChange.HOLD;
        threshold = INITIAL_THRESHOLD;
        timeOverUsing = -1;
        overuseCount = 0;
        previousOffset = 0;
        lastThresholdUpdateMs = -1;
        groupTimestamp = -1;
        previousTimestamp = -1;
        estimate = 0;
        lastChangeMs = -1;
        firstArrivalMs = -1;
    }

    /**
     * @return the queuing delay the filter sees now, in ms.
     */
    public long getDelay() {
        return Math.round(estimator.offset);
    }

    public void onPacket(RtpPacket packet) {
        // An arrival time of 0 or less means the packet has none, so the local clock is used.
        long now = packet.getArrivalTimeMs() > 0 ? packet.getArrivalTimeMs() : System.currentTimeMillis();
        int size = packet.getSize();
        incomingRate.update(size, now);
        if (firstArrivalMs < 0) {
            firstArrivalMs = now;
        }
        long timestamp = packet.getTimestamp();
        if (groupTimestamp < 0) {
            startGroup(timestamp, now, size);
            return;
        }
        if (timestamp == groupTimestamp) {
            groupArrivalMs = now;
            groupSize += size;
            return;
        }
        // a packet of an older frame arriving late belongs to no group
        if (((timestamp - groupTimestamp) & 0xffffffffL) > 0x7fffffffL) {
            // A masked difference above 2^31 means the timestamp is behind the group, also across
            // a 32-bit wraparound.
            return;
        }
        if (previousTimestamp >= 0) {
            int clockRate = packet.getClockRate() > 0 ? packet.getClockRate() : DEFAULT_CLOCK_RATE;
            // The masking keeps a 32-bit wrap positive, e.g. 3000 ticks at 90000 Hz give 33.3 ms.
            double tsDelta = ((groupTimestamp - previousTimestamp) & 0xffffffffL) * 1000.0 / clockRate;
            // This compares the last arrival of each group, so it includes the time a frame takes
            // to arrive whole.
            long tDelta = groupArrivalMs - previousArrivalMs;
            estimator.updateEstimate(tDelta, tsDelta, groupSize - previousSize, usage, now);
            detect(tsDelta, now);
            updateRate(now);
        }
        previousTimestamp = groupTimestamp;
        previousArrivalMs = groupArrivalMs;
        previousSize = groupSize;
        startGroup(timestamp, now, size);
    }

    private void startGroup(long timestamp, long arrivalMs, int size) {
        groupTimestamp = timestamp;
        groupArrivalMs = arrivalMs;
        groupSize = size;
    }

    private void detect(double tsDelta, long now) {
        double offset = estimator.offset;
        // The offset is scaled by the number of updates, capped at 60. For example, an offset of
        // 0.5 ms after 60 updates gives 30, which exceeds the initial 12.5.
        double t = Math.min(estimator.updateCount, MAX_DELTAS) * offset;
        if (t > threshold) {
            // The first sample over the threshold counts half a frame interval.
            timeOverUsing = timeOverUsing < 0 ? tsDelta / 2 : timeOverUsing + tsDelta;
            overuseCount++;
            // Overuse needs more than 10 ms over the threshold, at least two samples, and an
            // offset that is not falling.
            if (timeOverUsing > OVERUSE_TIME_MS && overuseCount > 1 && offset >= previousOffset) {
                timeOverUsing = 0;
                overuseCount = 0;
                usage = BandwidthUsage.OVERUSING;
            }
        } else if (t < -threshold) {
            timeOverUsing = -1;
            overuseCount = 0;
            usage = BandwidthUsage.UNDERUSING;
        } else {
            timeOverUsing = -1;
            overuseCount = 0;
            usage = BandwidthUsage.NORMAL;
        }
        previousOffset = offset;
        adaptThreshold(Math.abs(t), now);
    }

    /**
     * The threshold follows |t| slowly upwards and faster downwards, so that a path with much delay
     * noise is not taken for an overused one.
     */
    private void adaptThreshold(double modifiedOffset, long now) {
        if (lastThresholdUpdateMs < 0) {
            lastThresholdUpdateMs = now;
        }
        // Spikes far above the threshold leave it unchanged, but the clock still moves on.
        if (modifiedOffset > threshold + 15) {
            lastThresholdUpdateMs = now;
            return;
        }
        double k = modifiedOffset < threshold ? K_DOWN : K_UP;
        // Elapsed time is capped at 100 ms. For example, threshold 12.5 and |t| 20 after 100 ms
        // give 12.5 + 0.0087 * 7.5 * 100 = 19.03.
        long elapsed = Math.min(now - lastThresholdUpdateMs, 100);
        threshold += k * (modifiedOffset - threshold) * elapsed;
        threshold = Math.max(6, Math.min(600, threshold));
        lastThresholdUpdateMs = now;
    }

    private void updateRate(long now) {
        long incoming = incomingRate.getRate(now);
        if (estimate == 0) {
            // the first estimate is the incoming rate once a whole rate window has been seen
            if (now - firstArrivalMs < InputRateCalc.WINDOW_MS) {
                return;
            }
            estimate = Math.max(minBitrate, Math.min(maxBitrate, incoming));
            lastChangeMs = now;
        }
        long next = estimate;
        switch (usage) {
            case OVERUSING:
                // lowered once a round trip at most
                if (rateState != RateChange.DECREASE || now - lastChangeMs >= rttMs) {
                    // below what arrives, and below the estimate itself when the stream sends less
                    next = (long) (BETA * incoming);
                    if (next >= estimate) {
                        next = (long) (BETA * estimate);
                    }
                    rateState = RateChange.DECREASE;
                } else {
                    // keep lastChangeMs so that the next round trip still opens the gate
                    return;
                }
                break;
            case UNDERUSING:
                rateState = RateChange.HOLD;
                break;
            default:
                // The first normal sample after a decrease only holds the rate.
                if (rateState == RateChange.DECREASE) {
                    rateState = RateChange.HOLD;
                } else {
                    rateState = RateChange.INCREASE;
                    // Growth is 8% per second, and at most one second counts per update; 500 ms
                    // gives about 3.9%.
                    double seconds = Math.min(now - lastChangeMs, 1000) / 1000.0;
                    next = (long) (estimate * Math.pow(INCREASE_PER_SECOND, seconds));
                    // no higher than what the stream could use
                    next = Math.min(next, (long) (1.5 * incoming) + 10000);
                }
        }
        next = Math.max(minBitrate, Math.min(maxBitrate, next));
        if (next != estimate) {
            boolean decrease = next < estimate;
            estimate = next;
            // Decreases are reported at once, while increases wait for updateIfDue.
            if (decrease) {
                listener.accept(estimate);
                nextUpdateMs = now + MAX_INTERVAL_MS;
            }
        }
        // This is set on every update, including holds, so the growth time counts from the last
        // update.
        lastChangeMs = now;
    }

    @Override
    public void onIncomingPacket(RtpPacket packet) {
        onPacket(packet);
    }

    @Override
    public void removeStream(long ssrc) {
        // Any SSRC clears the whole estimate.
        reset();
    }

    @Override
    public long getTargetBitrate() {
        return estimate;
    }

    @Override
    public void onLossNotified(int loss) {
        // the estimate is delay based; loss is handled by the loss based controller
        if (logger.isDebugEnabled()) {
            logger.debug("Loss " + loss + " at estimate " + estimate);
        }
    }

    @Override
    public void onCapacityChanged(int capacity) {
        // The maximum never drops below the minimum. An estimate of 0 stays 0.
        maxBitrate = Math.max(minBitrate, capacity);
        estimate = Math.min(estimate, maxBitrate);
    }

    @Override
    public void setBitrateLimits(long minBitrate, long maxBitrate) {
        this.minBitrate = minBitrate;
        this.maxBitrate = maxBitrate;
        // An estimate of 0 is left at 0, so the first estimate still waits for a full rate window.
        if (estimate > 0) {
            estimate = Math.max(minBitrate, Math.min(maxBitrate, estimate));
        }
    }

    /**
     * Reports the estimate at least every {@link #MAX_INTERVAL_MS}; decreases are reported at once.
     */
    @Override
    public void updateIfDue() {
        long now = System.currentTimeMillis();
        // Nothing is reported before the first estimate.
        if (estimate > 0 && now >= nextUpdateMs) {
            listener.accept(estimate);
            nextUpdateMs = now + MAX_INTERVAL_MS;
        }
    }

    @Override
    public long getTimeUntilNextUpdate() {
        return Math.max(0, nextUpdateMs - System.currentTimeMillis());
    }

    @Override
    public void onRttUpdate(long rt, long time) {
        // A round trip of 0 or less keeps the last value, which starts at 200 ms.
        if (rt > 0) {
            rttMs = rt;
        }
    }

    @Override
    public long getEstimate() {
        return estimate;
    }
}
