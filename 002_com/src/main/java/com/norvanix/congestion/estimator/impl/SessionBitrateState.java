/*
 * Holds per-SSRC receive statistics: a retransmit rate window, the last proposed boundary, the
 * latest report values, and a time window of recent receiver reports whose loss and jitter are
 * averaged. BitrateController creates one state per SSRC and calls setSession and updateFromReport
 * on each report. It reads getAverageLoss and getLastTimestamp to choose the best boundary.
 */
package com.norvanix.congestion.estimator.impl;

import com.norvanix.media.congestion.StreamSession;
import com.norvanix.media.stats.BitrateWindow;
import com.norvanix.rtp.packet.ReceiverReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.setting.Settings;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SessionBitrateState {
    private double retransmitRateThreshold = Settings.WEBRTC_CC2_CC_RETRANSMIT_RATE_THRESHOLD.getValue();

    /**
     * Holds the boundary last passed in by BitrateController.updateBoundary; -1 until then.
     */
    private long lastTimestamp = -1;
    private long reportedLossCount = 0;
    private long reportedJitter = 0;

    BitrateWindow retransmitCounter = new BitrateWindow();
    ReceiverStateWindow window = new ReceiverStateWindow();
    private StreamSession session;

    public boolean tryRecordRetransmit(RtpPacket packet, long bandwidth, long now) {
        double currentRetransmitRate = retransmitCounter.getRate(now);
        // Example: with a bandwidth of 1000000 and a threshold of 0.1, retransmits are accepted
        // while this stream's retransmit rate is below 100000.
        if (currentRetransmitRate < bandwidth * retransmitRateThreshold) {
            retransmitCounter.record(packet.getSize(), now);
            return true;
        }
        return false;
    }

    public boolean isBoundaryCandidate(long bitrate) {
        // With no reports the average loss is 0.0, so a fresh state is never a candidate.
        if (this.getAverageLoss() < 0.5) {
            return false;
        }

        return bitrate > lastTimestamp;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public boolean updateFromReport(ReceiverReport report) {
        this.reportedLossCount = report.getLossCount();
        this.reportedJitter = report.getJitter();

        // Always true, since window.update has no failing path.
        return this.window.update(report);
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public long getReportedLossCount() {
        return reportedLossCount;
    }

    public long getReportedJitter() {
        return reportedJitter;
    }

    public double getAverageLoss() {
        return window.averageLoss;
    }

    public double getAverageJitter() {
        return window.averageJitter;
    }

    public StreamSession getSession() {
        return session;
    }

    public void setSession(StreamSession session) {
        this.session = session;
    }

    class ReceiverStateWindow {
        private final long windowMs = Settings.WEBRTC_CC2_RECEIVER_STATE_WINDOW.getValue();

        /**
         * The TreeMap keeps arrival times in ascending order, which evictOld relies on to stop at
         * the first recent entry; two reports in the same millisecond keep only the later one.
         */
        Map<Long, ReceiverReport> reports = new TreeMap<>();

        private double averageLoss = 0.0;
        private double averageJitter = 0.0;

        public boolean update(ReceiverReport report) {
            long now = System.currentTimeMillis();
            reports.put(now, report);

            evictOld(now);

            // The report stored at now has age 0, so unless windowMs is negative, n is at least 1
            // and the division is defined.
            int n = reports.size();
            double lossSum = 0.0;
            double jitterSum = 0.0;

            for (ReceiverReport r : reports.values()) {
                lossSum += r.getFractionLost();
                jitterSum += r.getInterarrivalJitter();
            }

            double averageLoss = lossSum / n;
            double averageJitter = jitterSum / n;

            // Only loss is scaled: a mean fraction of 128 becomes 0.5, while jitter stays in the
            // report's own units.
            this.averageLoss = averageLoss / 256.0;
            this.averageJitter = averageJitter;

            return true;
        }

        private void evictOld(long now) {
            Iterator<Long> it = reports.keySet().iterator();

            while (it.hasNext()) {
                long timestamp = it.next();
                if (now - timestamp > windowMs) {
                    it.remove();
                } else {
                    break;
                }
            }
        }
    }
}
