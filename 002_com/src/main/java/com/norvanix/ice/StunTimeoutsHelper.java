/*
 * Records millisecond timestamps for the last sent request, the last response and the last
 * activity, and answers two questions from them. updateFreshness reports true once more than
 * freshnessPeriod ms have passed since the last request, and freshnessExpired reports true once
 * more than freshnessTimeout ms have passed since the last activity. A response refreshes both the
 * response and the activity time.
 */
package com.norvanix.ice;

import com.norvanix.sdk.setting.Settings;

/**
 * Tracks STUN request, response and activity timestamps
 */
public class StunTimeoutsHelper {
    /**
     * Starts at 0 rather than now, so before any request is recorded updateFreshness returns true
     * for any period shorter than the current epoch time.
     */
    private long lastRequest = 0;
    private long lastResponse;
    private long lastActivity;
    private long freshnessTimeout = Settings.STUN_FRESHNESS_TIMEOUT.getValue();
    private long freshnessPeriod = Settings.STUN_FRESHNESS_PERIOD.getValue();

    StunTimeoutsHelper() {
        lastResponse = timeNow();
        lastActivity = lastResponse;
    }

    void updateResponseTimestamp() {
        lastResponse = timeNow();
        lastActivity = lastResponse;
    }

    void updateRequestTimestamp() {
        lastRequest = timeNow();
    }

    void updateActivity() {
        lastActivity = timeNow();
    }

    boolean updateFreshness() {
        return (timeNow() - lastRequest) > freshnessPeriod;
    }

    boolean freshnessExpired() {
        return (timeNow() - lastActivity) > freshnessTimeout;
    }

    private long timeNow() {
        return System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "StunTimeoutsHelper{" +
                "lastRequest=" + lastRequest +
                ", lastResponse=" + lastResponse +
                ", lastActivity=" + lastActivity +
                ", freshnessTimeout=" + freshnessTimeout +
                ", freshnessPeriod=" + freshnessPeriod +
                '}';
    }
}
