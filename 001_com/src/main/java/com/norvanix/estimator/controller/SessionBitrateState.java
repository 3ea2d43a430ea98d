/*
 * Keeps per-SSRC congestion data: a retransmit budget tracker, the last reported boundary, and a
 * time window of receiver reports. CongestionController calls recordRetransmit for outgoing
 * retransmits and setBoundary and isBoundaryExceeded when a boundary arrives. It calls
 * updateReceiverState with each report, then reads getLossRate. The inner ReceiverWindow
 * recomputes both averages from every sample in its window on each addSample.
 */
package com.norvanix.estimator.controller;

import com.norvanix.rtp.packet.ReceiverReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.session.RtpSession;
import com.norvanix.media.stats.BitrateWindow;
import com.norvanix.sdk.setting.Settings;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds per-session congestion state
 */
public class SessionBitrateState {

    /**
     * Share of the current overall bitrate that retransmits of this SSRC may use.
     */
    private double retransmitThreshold = Settings.WEBRTC_CC2_CC_RETRANSMIT_RATE_THRESHOLD.getValue();
    /**
     * Last reported boundary
     */
    private long lastBoundary = -1;

    /**
     * Last received feedback values
     */
    private long lastUpdate = 0;
    /**
     * Filled from the report's jitter by updateReceiverState, while lastUpdate gets its loss
     * count.
     */
    private long lastSeq = 0;

    /**
     * Retransmit bitrate statistics
     */
    BitrateWindow retransmitStats;

    // запоминаем последние сэмплы
    ReceiverWindow receiverState;

    /**
     * Session this state belongs to
     */
    private RtpSession session;

    public SessionBitrateState() {
        this.retransmitStats = new BitrateWindow();
        this.receiverState = new ReceiverWindow();
    }


    public boolean recordRetransmit(RtpPacket packet, long bitrate, long now) {
        // Example: overall bitrate 1000000 and threshold 0.1 give a budget of 100000; at a
        // retransmit rate of 80000 the packet is recorded and allowed. The check runs before
        // recording, so one packet can carry the rate past the budget, and a zero overall bitrate
        // allows none.
        long retransmitBitrate = retransmitStats.getRate(now);
        // retransmit is allowed while its bitrate stays below the threshold share of the current bitrate
        if (retransmitBitrate < bitrate * retransmitThreshold) {
            retransmitStats.record(packet.getSize(), now);
            return true;
        }

        return false;
    }

    public boolean isBoundaryExceeded(long currentBitrate) {
        double lossRatio = this.getLossRate();
        // Loss below half never counts as exceeding the boundary, whatever the bitrate.
        if (lossRatio < 0.5) return false;
        return (currentBitrate > this.lastBoundary);
    }

    public void setBoundary(long boundary) {
        this.lastBoundary = boundary;
    }

    public boolean updateReceiverState(ReceiverReport feedback) {
        this.lastUpdate = feedback.getLossCount();
        this.lastSeq = feedback.getJitter();
        // Always returns true, as addSample does.
        return this.receiverState.addSample(feedback);
    }

    public long getBoundary() {
        return this.lastBoundary;
    }

    public long getReceivedSeq() {
        return this.lastUpdate;
    }

    public long getLastSeq() {
        return this.lastSeq;
    }

    public double getLossRate() {
        // Returns avgDelay, which addSample fills with the average fraction lost divided by 256, a
        // ratio from 0 to 1.
        return this.receiverState.avgDelay;
    }

    /**
     * This returns avgLoss, which addSample fills from the reported inter-arrival jitter.
     */
    public double getDelayRatio() {
        return this.receiverState.avgLoss;
    }

    public RtpSession getSession() {
        return session;
    }

    public void setSession(RtpSession session) {
        this.session = session;
    }

    class ReceiverWindow {
        private final long windowMs;
        /**
         * Keyed by arrival time in ms and sorted ascending, so eviction can stop at the first
         * young sample; two reports in the same ms keep only the later one.
         */
        Map<Long, ReceiverReport> samples;
        private double avgDelay = 0;
        private double avgLoss = 0;

        public ReceiverWindow() {
            this.samples = new TreeMap<>();
            this.windowMs = Settings.WEBRTC_CC2_RECEIVER_STATE_WINDOW.getValue();
        }

        public boolean addSample(ReceiverReport sample) {
            long now = System.currentTimeMillis();
            this.samples.put(now, sample);
            evictOld(now);

            // вычисляем среднее
            int size = this.samples.size();
            double delay = 0;
            double loss = 0;

            for (ReceiverReport s: this.samples.values()) {
                delay += s.getFractionLost();
                loss += s.getInterarrivalJitter();
            }
            delay = delay / size;
            loss = loss / size;
            // Example: fraction lost 64 and 128 average to 96, giving 0.375; 256 is the scale of
            // the RTCP 8-bit fraction-lost field.
            this.avgDelay = delay / 256;
            this.avgLoss = loss;
            return true;
        }

        private void evictOld(long now) {
            Iterator<Long> iterator = this.samples.keySet().iterator();
            while (iterator.hasNext()) {
                long k = iterator.next();
                // Oldest first: the loop stops at the first sample within windowMs, since all
                // later keys are newer.
                if (now - k > this.windowMs) iterator.remove();
                else break;
            }
        }
    }

}
