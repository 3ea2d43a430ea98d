/*
 * Keeps a target bitrate between configured limits and moves it with a hold, increase, decrease
 * state machine driven by detector input. update stores the latest input and marks it pending;
 * updateTargetBitrate or setEstimate then consumes it in changeBitrate, which first steps the
 * state and then grows the target, cuts it to 0.85 of the measured rate, or holds. A learned
 * average of the rates measured at decreases, with a normalised variance, decides whether the
 * target is near its maximum and so which increase step applies. Round-trip time shapes the
 * near-maximum increase interval and how soon a further decrease is allowed.
 */
package com.norvanix.bwe.remote.control;

import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;

public class RateControl {

    /**
     * Round-trip time assumed until setRtt is called.
     */
    public final static long DEFAULT_RTT_MS = 200;
    /**
     * Default limits read from settings once; reset uses them only while no positive limit has
     * been configured.
     */
    public static final long minBitrate = Settings.WEBRTC_CC_MIN_BITRATE.getValue().longValue();
    public static final long maxBitrate = Settings.WEBRTC_CC_MAX_BITRATE.getValue().longValue();

    private long minConfiguredBitrate;
    private long maxConfiguredBitrate;
    private long   targetBitrate;

    private long lastChangeMs;
    /**
     * Average of the rates measured at decreases, in kbps; -1 means none learned.
     */
    private float avgMaxBitrate;
    private float maxBitrateVariance;
    private RateChange  			rateState;
    private RateChange  previousRateState;
    private BitrateRegion region;
    private long lastUpdateMs;
    private RateControlInput lastInput;
    private boolean inputPending;
    /**
     * First time a positive incoming rate was seen before an estimate exists; -1 until then.
     */
    private long  firstInputMs = -1;
    private boolean hasEstimate;
    private float avgBitrateKbps;
    private long lastUpdateTime;

    private float decreaseFactor;
    private long rttMs;

    private Logger logger;
    private static final String LOGGER_NAME = "RateControl";

    public RateControl(WCSClient client) {
        logger = client.getLogger(LOGGER_NAME);

        reset();
    }

    /**
     * Only non-positive limits are replaced, so configured limits survive resetAndHold; the target
     * restarts at the maximum.
     */
    private void reset() {
        if (this.minConfiguredBitrate<=0)
            this.minConfiguredBitrate = minBitrate;
        if (this.maxConfiguredBitrate<=0)
            this.maxConfiguredBitrate = maxBitrate;
        this.targetBitrate = this.maxConfiguredBitrate;

        lastChangeMs = 0L;
        avgMaxBitrate = -1.0f;
        maxBitrateVariance = 0.4f;
        rateState = RateChange.HOLD;
        previousRateState = RateChange.DECREASE;
        region = BitrateRegion.MAX_UNKNOWN;
        lastUpdateMs = -1;
        lastInput = new RateControlInput(BandwidthUsage.NORMAL, 0, 1.0);
        inputPending = false;
        firstInputMs = -1;
        hasEstimate = false;
        avgBitrateKbps = 1000; // It looks like we don't use it now
        lastUpdateTime = -1;
        decreaseFactor = 0.85F;
        rttMs = DEFAULT_RTT_MS;
        logger.info("Init rate control, remote bitrate configuration: min " + minConfiguredBitrate + " target " + this.targetBitrate + " max " + maxConfiguredBitrate);
    }

    public void resetAndHold() {
        reset();
        // Set the previous rate state to HOLD.
        previousRateState = RateChange.HOLD;
    }

    public boolean hasValidEstimate() {
        return hasEstimate;
    }

    /**
     * Chosen so an 80-byte report costs 5% of the target rate, clamped to 200–1000 ms. Example:
     * 32,000 bps gives 640,000 / 1,600 = 400 ms; 1 Mbps gives 12.8, raised to 200.
     */
    public long getFeedbackIntervalMs() {
        double feedbackBandwidthFraction = 0.05;

        // 80-byte feedback message, in bits
        return Math.min(Math.max((long)(80 * 8.0 * 1000 / (feedbackBandwidthFraction * targetBitrate) + 0.5), 200L), 1000L);

    }

    /**
     * Another decrease is due once a round trip, clamped to 10–200 ms, has passed since the last
     * change; sooner only with an estimate whose target exceeds the rate by more than 1.05 times
     * the rate. Example: rate 400,000 and target 900,000 give 500,000 > 420,000, so true.
     */
    public boolean shouldReduceFurther(long nowMs, long bitrateBps) {
        int rtt = (int) Math.max(Math.min(rttMs, 200L), 10L);
        if (nowMs - lastUpdateMs >= rtt) {
            if (logger.isDebugEnabled()) logger.debug("Time to reduce further, bitrate " + bitrateBps);
            return true;
        } else if (hasValidEstimate()) {
            int optimalIncome = (int)(1.05 * bitrateBps);
            int diff = (int) (getTargetBitrate() - bitrateBps);
            logger.trace("time to reduce threshold " + diff + " > " + optimalIncome + " = " + (diff > optimalIncome));
            return (diff > optimalIncome);
        } else {
            return false;
        }

    }


    boolean setBitrateConfig(long minBitrate, long maxBitrate) {
        // Only the arguments are compared; a positive max below the stored min passes, and the
        // clamp below then sets the target to that max.
        if (minBitrate > maxBitrate) {
            logger.warn("Failed to set bitrate, min " + minBitrate + " max " + maxBitrate);
            return false;
        }
        if (minBitrate > 0 && minBitrate != minConfiguredBitrate) {
            // Change minimal bitrate
            minConfiguredBitrate = minBitrate;
        }
        if (maxBitrate > 0 && maxBitrate != maxConfiguredBitrate) {
            // Change maximal bitrate
            maxConfiguredBitrate = maxBitrate;
        }
        // Clamps with the configured limits, so a non-positive argument keeps its old limit.
        targetBitrate = Math.min(Math.max(minConfiguredBitrate, targetBitrate), maxConfiguredBitrate);
        logger.info("Remote bitrate configuration, min " + minConfiguredBitrate + " target " + targetBitrate + " max " + maxConfiguredBitrate);
        return true;

    }

    public long getTargetBitrate() {
        return targetBitrate;
    }

    /**
     * Applies pending input against the last measured incoming rate, then clamps to the limits;
     * with nothing pending the target is only re-clamped.
     */
    long updateTargetBitrate(long nowMs) {
        targetBitrate = changeBitrate(targetBitrate, lastInput.incomingBitRate, nowMs);
        if (targetBitrate < minConfiguredBitrate) {
            targetBitrate = minConfiguredBitrate;
        } else if (targetBitrate > maxConfiguredBitrate) {
            targetBitrate = maxConfiguredBitrate;
        }

        return targetBitrate;
    }

    public void setRtt(long rttMs) {
        this.rttMs = rttMs;
    }

    /**
     * Stores input for the next updateTargetBitrate and returns the region unchanged. Without an
     * estimate, the first positive rate starts a 5 s wait, after which the next positive rate
     * becomes the target and the estimate turns valid.
     */
    BitrateRegion update(RateControlInput input, long nowMs) {
        if (hasEstimate == false) {
            // If we have any output from overuse detector after x seconds then mark estimate
            long startFastIncrease = 5000L;
            if (firstInputMs < 0) {
                if (input.incomingBitRate > 0)
                    firstInputMs = nowMs;
            } else {
                if (nowMs - firstInputMs > startFastIncrease && input.incomingBitRate > 0) {
                    targetBitrate = input.incomingBitRate;
                    hasEstimate = true;
                }

            }
        }

        // A pending overuse is not replaced by a later state before it is applied; only its noise
        // and rate are refreshed.
        if (inputPending && lastInput.bwState == BandwidthUsage.OVERUSING) {
            // Store the fresh value of noiseVar and incomeBitrate and return
            lastInput.noiseVar 		= input.noiseVar;
            lastInput.incomingBitRate = input.incomingBitRate;

            return region;
        }
        inputPending = true;

        lastInput = input;
        return region;
    }

    /**
     * Set estimate based on external input.
     */
    public void setEstimate(int bitrateBps, long nowMs) {
        // The external rate serves as both starting and measured rate, and the pending flag makes
        // changeBitrate run the state machine with the last stored input.
        inputPending = true;
        hasEstimate = true;
        targetBitrate = changeBitrate(bitrateBps, bitrateBps, nowMs);
    }

    /**
     * Consumes the pending input once and returns a new bitrate derived from currentBitrate; the
     * caller stores it.
     */
    long changeBitrate(long currentBitrate, long containerBitrate , long nowMs) {
        // Here instead input Rate Control input, use the value of the attribute
        if (!inputPending) {
            return targetBitrate;
        }

        // Before an estimate exists, an overuse input stays pending and the target is held.
        if (!hasEstimate && lastInput.bwState.equals(BandwidthUsage.OVERUSING)) {
            return targetBitrate;
        }
        inputPending = false;

        changeState(lastInput, nowMs);
        long newBitRate = currentBitrate;
        double containerKbps = containerBitrate / 1000.0;
        // With no learned maximum the product is negative, giving NaN, and every comparison
        // against it is false.
        double stdMaxBitrateKbps = Math.sqrt(maxBitrateVariance * avgMaxBitrate);
        switch (rateState) {
            case HOLD:
                break;

            case INCREASE:
                if (avgMaxBitrate >= 0.0) {
                    if (containerKbps > avgMaxBitrate + 3.0 * stdMaxBitrateKbps) {
                        // If the bitrate measured in this period is above the average maximum bitrate plus three times the std
                        // deviation then we increase the estimate of where the max will be.
                        setRegion(BitrateRegion.MAX_UNKNOWN);
                        avgMaxBitrate = -1.0f;
                    }
                }
                // Near the learned maximum the step is a fixed share of the target per response
                // time of round trip plus 100 ms; otherwise it grows the current rate by 8% per
                // second.
                if (region == BitrateRegion.NEAR_MAX) {
                    long t_response = rttMs + 100;
                    newBitRate += multiplicativeIncrease(nowMs, lastUpdateMs, t_response);
                } else {
                    newBitRate += additiveIncrease(nowMs, lastUpdateMs, currentBitrate);
                }
                // Restarts the interval both increase steps measure.
                lastUpdateMs = nowMs;
                break;

            case DECREASE:
                hasEstimate = true;
                if (containerBitrate < minConfiguredBitrate) {
                    newBitRate = minConfiguredBitrate;
                } else {
                    // Example: a measured 1,000,000 bps gives 850,000.
                    newBitRate = (long)(decreaseFactor * containerBitrate + 0.5);
                    // A decrease never goes above the stored target; with a known region the cut
                    // uses the learned maximum, converted from kbps to bps, instead.
                    if (newBitRate > targetBitrate) {
                        if (region != BitrateRegion.MAX_UNKNOWN) {
                            // Let's avoid repeat decreasing
                            newBitRate = (long)(decreaseFactor * avgMaxBitrate * 1000.0f + 0.5);
                        }
                        newBitRate = Math.min(newBitRate, this.targetBitrate);
                    }

                    // "If the bitrate measured in this period is below the average maximum bitrate minus three times the std
                    //  deviation then we reset the average maximum bitrate estimate."
                    setRegion(BitrateRegion.NEAR_MAX);
                    if (containerKbps < avgMaxBitrate - 3.0 * stdMaxBitrateKbps) {
                        avgMaxBitrate = -1.0f;
                    }

                    // Each decrease feeds the measured rate into the learned maximum.
                    updateAvgMaxBitrate((float) (containerKbps));
                }
                // Stay on hold until the pipes are cleared.
                setRateState(RateChange.HOLD);
                lastUpdateMs = nowMs;
                break;
            default:
                logger.error("Should never happen!");
                break;
        }
        // Example: a measured 200,000 bps and a result of 350,000, above 300,000, fall back to the
        // stored target and restart the increase interval.
        if ((containerBitrate > 100000 || newBitRate > 150000) && newBitRate > 1.5 * containerBitrate) {

            //Caution here not to request sothing that is more that 1.5 times the incoming bitrate
            newBitRate =  targetBitrate;
            lastUpdateMs = nowMs;
        }

        return newBitRate;
    }

    /**
     * Grows currentBitrate by 1.08 raised to the seconds since the last update, capped at 1 s,
     * minus one, with a 1000 bps floor. Example: 1,000,000 bps after 500 ms gives about 39,230;
     * without a previous update the full 8% applies.
     */
    public long additiveIncrease(long nowMs, long lastUpdateMs, long currentBitrate) {

        double beta = 1.08;

        double alpha = beta;
        if (lastUpdateMs>-1) {
            double numberOfSecondsSinceLastUpdate = (double) Math.min(nowMs - lastUpdateMs, 1000) / 1000.0;
            alpha = Math.pow(beta, numberOfSecondsSinceLastUpdate);
        }


        return (long) Math.max((currentBitrate * (alpha - 1.0)), 1000.0);
    }

    /**
     * Once a full response interval has passed, the step is half of target/30 divided by its count
     * of 9600-bit packets; the quotient is long division, so alpha is 0 before that and 0.5 after.
     * Example: target 1,200,000 gives 40,000 / 5 = 8,000, halved to 4,000; too early gives the
     * 1000 bps floor.
     */
    public long multiplicativeIncrease(long nowMs, long lastUpdateMs, long reposeInterval_threshold) {
        double beta = 30.0;
        double alpha = 0.0;
        if (reposeInterval_threshold<0L) {
            logger.error("Reaction less than zero!");
            reposeInterval_threshold=-reposeInterval_threshold;
        }
        if (lastUpdateMs>0) {
            alpha = Math.min((double) ((nowMs - lastUpdateMs) / reposeInterval_threshold), 1.0)/2;
        }

        double reactionTime = targetBitrate/beta;
        double numberOfPacketSentByReactionTime = Math.ceil(reactionTime/9600.0);
        return (long) Math.max(1000.0, alpha * (reactionTime/numberOfPacketSentByReactionTime));

    }

    /**
     * Slow average, weight 0.05, of kbps measured at decreases, with a variance normalised by the
     * average and clamped to 0.4–2.5. Example: average 1000 and sample 800 give average 990 and
     * variance 0.95·0.4 + 0.05·190²/990 ≈ 2.20.
     */
    void updateAvgMaxBitrate(float containerBitrateKbps) {
        float betaLocalMaxBitRateAvg = 0.05f;	// slow moving average
        if (avgMaxBitrate == -1.0f) {
            avgMaxBitrate = containerBitrateKbps;
        } else {
            avgMaxBitrate = (1 - betaLocalMaxBitRateAvg) * avgMaxBitrate
                    + betaLocalMaxBitRateAvg * containerBitrateKbps;
        }
        float betaLocalMaxBitRateVar = 0.05f;
        float divisor = Math.max(avgMaxBitrate, 1.0f);
        maxBitrateVariance = (1.0f - betaLocalMaxBitRateVar) * maxBitrateVariance +
                betaLocalMaxBitRateAvg *
                        (avgMaxBitrate - containerBitrateKbps) * (avgMaxBitrate - containerBitrateKbps) / divisor;
        // Filter the localMaxBitRateVariance to avoid constant changes to the region when the system is stable with a fixed span.
        if (maxBitrateVariance < 0.4f) {
            maxBitrateVariance = 0.4f;
        }
        if (maxBitrateVariance > 2.5f) {
            maxBitrateVariance = 2.5f;
        }
    }

    /**
     * Maps the detector state to a rate state: NORMAL starts increasing from HOLD, OVERUSING
     * decreases, UNDERUSING holds.
     */
    void changeState(RateControlInput incomingSignal, long nowMs) {

        switch (incomingSignal.bwState) {
            case NORMAL:
                if (rateState == RateChange.HOLD) {
                    // Restarting the increase clock here makes the first increase after a hold the
                    // 1000 bps minimum.
                    lastUpdateMs = nowMs;
                    setRateState(RateChange.INCREASE);
                }
                break;
            case OVERUSING:

                if (rateState != RateChange.DECREASE) {
                    setRateState(RateChange.DECREASE);
                }
                break;
            case UNDERUSING:
                setRateState(RateChange.HOLD);
                break;

            default:
                assert false;
        }
    }

    void setRegion(BitrateRegion desiredRegion) {

        region = desiredRegion;
    }

    /**
     * Remembers the state being left before switching.
     */
    void setRateState(RateChange desiredRateState) {
        previousRateState = rateState;
        rateState = desiredRateState;
    }


}
