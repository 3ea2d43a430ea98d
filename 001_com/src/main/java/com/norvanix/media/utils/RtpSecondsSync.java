/*
 * Maps RTP-derived values to a continuous count through two synchronized entry points, syncFromRtp
 * and syncFromRtpReset, that subtract separate offsets and share lastDiff, the last value either
 * method returned. -1 marks a field as unset; each offset is fixed on its method's first call, so
 * that method's output continues from lastDiff when the other method ran before.
 */
package com.norvanix.media.utils;

import com.norvanix.util.AgeTimestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpSecondsSync {
    private static final Logger log = LoggerFactory.getLogger("SecondsFromRTPSynch");
    private int offset = -1;
    private int resetOffset = -1;
    private int firstTimestamp = -1;
    private int lastDiff = -1;
    private int syncedValue = -1;
    private int lastSynced = -1;
    private AgeTimestamp limiter = new AgeTimestamp();
    private int jumpCount = 0;

    private int updateDiff(int a, int b) {
        lastDiff = a - b;
        return lastDiff;
    }

    public synchronized int syncFromRtp(int rtpValue) {
        if (firstTimestamp == -1) {
            firstTimestamp = rtpValue;
        }
        if (offset == -1) {
            if (resetOffset == -1) {
                offset = rtpValue - firstTimestamp;
            } else {
                offset = rtpValue - lastDiff;
            }
        }
        syncedValue = updateDiff(rtpValue, offset);
        if (syncedValue != -1) {
            int jump = 0;
            // lastSynced is written only by syncFromRtpReset, so jump measures the distance from
            // that method's latest result.
            if (lastSynced != -1) {
                jump = syncedValue - lastSynced;
            }
            // adjust the offset only after a repeated jump of more than 100
            if (Math.abs(jump) > 100) {
                if (limiter.isOlderThan(150L)) {
                    limiter.refresh();
                    jumpCount++;
                    if (jumpCount > 1) {
                        // Adding the jump pulls later outputs back by it: with lastSynced 500 and
                        // a synced value of 800 the jump is 300, and the same input on the next
                        // call yields 500.
                        offset += jump;
                        jumpCount = 0;
                    }
                }
            } else jumpCount = 0;
        }
        return syncedValue;
    }

    public synchronized int syncFromRtpReset(int rtpValue) {
        if (firstTimestamp == -1) {
            firstTimestamp = rtpValue;
        }
        if (resetOffset == -1) {
            if (offset == -1) {
                resetOffset = rtpValue - firstTimestamp;
            } else {
                resetOffset = rtpValue - lastDiff;
            }
            limiter.refresh();
        }
        lastSynced = updateDiff(rtpValue, resetOffset);
        return lastSynced;
    }
}
