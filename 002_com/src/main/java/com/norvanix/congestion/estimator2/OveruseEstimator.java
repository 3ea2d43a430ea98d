/*
 * Runs a two-state Kalman filter over packet timing. The state is a slope applied to the size
 * delta plus a constant offset. Each updateEstimate call compares the prediction with the measured
 * difference between its two time deltas and corrects both states by the residual. A noise mean
 * and variance set the measurement noise in the gain and are updated only under the NORMAL
 * hypothesis. All state lives in instance fields, so one instance must receive one stream's
 * updates in order.
 */
package com.norvanix.congestion.estimator2;

import com.norvanix.bwe.remote.control.BandwidthUsage;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;

import org.slf4j.Logger;

public class OveruseEstimator {

    public static final int MAX_COUNT = 1000;
    public static final int HISTORY_SIZE = 60;
    private final Logger logger;
    /**
     * Capped at MAX_COUNT; updateNoise switches to slower smoothing once this passes 300.
     */
    int updateCount=0;
    double slope=Settings.WEBRTC_CC_INITIAL_SLOPE.getValue();
    double offset=Settings.WEBRTC_CC_INITIAL_OFFSET.getValue();
    /**
     * Offset before the latest update, compared with offset to detect drift against the current
     * hypothesis.
     */
    double prevOffset=offset;
    double[][] estimateCovariance;
    double[] processNoise;
    double avgNoise=Settings.WEBRTC_CC_INITIAL_AVG_NOISE.getValue();
    double varNoise=Settings.WEBRTC_CC_INITIAL_VAR_NOISE.getValue();
    ArrayList<Double> offsetHistory;

    public OveruseEstimator(Logger logger) {
        estimateCovariance = new double[][] {
                {Settings.WEBRTC_CC_INITIAL_E_0_0.getValue(), Settings.WEBRTC_CC_INITIAL_E_0_1.getValue()},
                {Settings.WEBRTC_CC_INITIAL_E_1_0.getValue(), Settings.WEBRTC_CC_INITIAL_E_1_1.getValue()}
        };
        processNoise = new double[] {
                Settings.WEBRTC_CC_INITIAL_PROCESS_NOISE_0.getValue(),
                Settings.WEBRTC_CC_INITIAL_PROCESS_NOISE_1.getValue()
        };
        offsetHistory = new ArrayList<Double>();
        this.logger = logger;
    }

    void updateEstimate(long t_delta, double ts_delta, int size_delta, BandwidthUsage current_hypothesis, long now_ms) {
        // Smallest ts_delta among this call and up to 59 earlier ones, used only by the noise
        // smoothing.
        double min_ts_delta = filterMin(ts_delta);
        double dm_ms = t_delta - ts_delta;
        if (logger.isDebugEnabled()) logger.debug("dm_ms "+dm_ms);
        double fs_delta = size_delta;
        ++updateCount;
        if (updateCount>MAX_COUNT) updateCount=MAX_COUNT;

        // Prediction step: process noise grows the slope and offset variances before each
        // correction.
        estimateCovariance[0][0] += processNoise[0];
        estimateCovariance[1][1] += processNoise[1];

        // If the offset moves against the hypothesis (falling while OVERUSING, rising while
        // UNDERUSING), the offset variance gets ten extra process-noise steps so the filter can
        // follow it faster.
        if ((current_hypothesis==BandwidthUsage.OVERUSING&&offset<prevOffset)||
                (current_hypothesis==BandwidthUsage.UNDERUSING&&offset>prevOffset)) {
            estimateCovariance[1][1] += 10 * processNoise[1];
        }

        double[] h = new double[] {fs_delta, 1.0};
        double[] Eh = new double[]{estimateCovariance[0][0]*h[0]+estimateCovariance[0][1]*h[1],
                estimateCovariance[1][0]*h[0]+estimateCovariance[1][1]*h[1]};

        double dh = slope * h[0] - offset;
        if (logger.isDebugEnabled()) logger.debug("d_ms "+dh);
        double residual = dm_ms - slope * h[0] - offset;
        boolean stableState = current_hypothesis==BandwidthUsage.NORMAL;
        // Outliers are clipped to three standard deviations for the noise update only: with
        // varNoise 4 the bound is 6, so a residual of 10 is fed in as 6 and -10 as -6.
        double max_residual = 3.0 * Math.sqrt(varNoise);
        if (Math.abs(residual) < max_residual) {
            updateNoise(residual, min_ts_delta, stableState);
        } else {
            updateNoise(residual < 0 ? -max_residual : max_residual, min_ts_delta, stableState);
        }

        // Gain K = E·h / (varNoise + hᵀ·E·h), with h = [size delta, 1].
        double denom = varNoise + h[0]*Eh[0] + h[1]*Eh[1];

        double[] K = new double[] {Eh[0]/denom, Eh[1]/denom};

        double[][] IKh = new double[][] {
                {1-K[0]*h[0], -K[0]*h[1]},
                {-K[1]*h[0], 1-K[1]*h[1]}
        };

        // E becomes (I − K·hᵀ)·E. The old row-0 values are saved because row 1 reads them after
        // row 0 has been overwritten.
        double e00 = estimateCovariance[0][0];
        double e01 = estimateCovariance[0][1];
        estimateCovariance[0][0] = e00 * IKh[0][0] + estimateCovariance[1][0] * IKh[0][1];
        estimateCovariance[0][1] = e01 * IKh[0][0] + estimateCovariance[1][1] * IKh[0][1];
        estimateCovariance[1][0] = e00 * IKh[1][0] + estimateCovariance[1][0] * IKh[1][1];
        estimateCovariance[1][1] = e01 * IKh[1][0] + estimateCovariance[1][1] * IKh[1][1];

        boolean positiveSemiDefinite =
                estimateCovariance[0][0] + estimateCovariance[1][1] >= 0 &&
                        estimateCovariance[0][0] * estimateCovariance[1][1] -
                                estimateCovariance[0][1] * estimateCovariance[1][0] >= 0 &&
                        estimateCovariance[0][0] >= 0;


        if (!positiveSemiDefinite) {

        }
        // Both states are corrected by the full, unclipped residual, and prevOffset keeps the
        // pre-update offset for the next drift check.
        slope = slope + K[0] * residual;
        prevOffset = offset;
        offset = offset + K[1] * residual;
        if (logger.isDebugEnabled()) logger.debug("kc "+K[0]);
        if (logger.isDebugEnabled()) logger.debug("km "+K[1]);
        if (logger.isDebugEnabled()) logger.debug("slope_1 "+slope);
        if (logger.isDebugEnabled()) logger.debug("var_noise "+varNoise);

    }

    /**
     * Keeps at most HISTORY_SIZE values. The oldest is dropped before the scan, so the minimum
     * covers the new value plus up to 59 earlier ones. On the first call it returns the value
     * itself.
     */
    double filterMin(double offset) {
        if (offsetHistory.size()>=HISTORY_SIZE) {
            offsetHistory.remove(0);
        }
        double min=offset;
        for(double a: offsetHistory) {
            min=Math.min(a,min);
        }
        offsetHistory.add(offset);
        return min;
    }

    void updateNoise(double residual, double ts_delta, boolean stable_state) {
        if (!stable_state) {
            // Don't update the noise if bandwidth isn't stable.
            return;
        }
        // Smoothing weight per 1000/30 ms: 0.01 for the first 300 updates, then 0.002.
        double alpha = 0.01;
        if (updateCount > 300) {
            alpha = 0.002;
        }
        // Only update the noise estimate if we're not over-using. |beta| is a
        // function of alpha and the time delta since the previous update.
        double beta = Math.pow(1-alpha, ts_delta * 30 / 1000);
        // Beta depends on elapsed time. A ts_delta of 33.3 ms gives exponent 1, so beta is 0.99
        // early and 0.998 later; longer gaps discount the old mean more.
        avgNoise = beta * avgNoise + (1 - beta) * residual;
        varNoise = beta * varNoise +(1 - beta) * (avgNoise - residual) * (avgNoise - residual);
        // A variance floor of 1 keeps the outlier bound at 3 or more.
        if(varNoise < 1){
            varNoise = 1;
        }
    }


}
