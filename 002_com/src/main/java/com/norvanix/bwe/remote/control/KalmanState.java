/*
 * Holds the filter's starting values. Every field except threshold is read from Settings each time
 * an instance is built, so a changed setting affects only states created afterwards.
 */
package com.norvanix.bwe.remote.control;

import com.norvanix.sdk.setting.Settings;

/**
 * Initial state of the overuse detector's Kalman filter over the delay slope and offset.
 */
public class KalmanState {

    /** Initial overuse threshold in ms. */
    static final double INITIAL_THRESHOLD = 25.0;

    double slope = Settings.WEBRTC_CC_INITIAL_SLOPE.getValue();
    double offset = Settings.WEBRTC_CC_INITIAL_OFFSET.getValue();
    /**
     * A 2x2 matrix built row by row from four separate settings, so the two off-diagonal entries
     * are independent and need not be equal.
     */
    double[][] estimateCovariance = new double[][] {
            {Settings.WEBRTC_CC_INITIAL_E_0_0.getValue(), Settings.WEBRTC_CC_INITIAL_E_0_1.getValue()},
            {Settings.WEBRTC_CC_INITIAL_E_1_0.getValue(), Settings.WEBRTC_CC_INITIAL_E_1_1.getValue()}
    };
    double[] processNoise = new double[] {
            Settings.WEBRTC_CC_INITIAL_PROCESS_NOISE_0.getValue(),
            Settings.WEBRTC_CC_INITIAL_PROCESS_NOISE_1.getValue()
    };
    double avgNoise = Settings.WEBRTC_CC_INITIAL_AVG_NOISE.getValue();
    double varNoise = Settings.WEBRTC_CC_INITIAL_VAR_NOISE.getValue();
    double threshold = INITIAL_THRESHOLD;
}
