/*
 * Raises overuse notifications for sessions whose averaged receiver-report loss exceeds a
 * configured threshold. BitrateController calls detect after each report. A per-session timestamp
 * limits notifications to one per interval, and the session's listeners are called on one
 * background thread with the receive rate and the session's stored boundary. remove and shutdown
 * release the per-session and thread state.
 */
package com.norvanix.congestion.estimator.impl;

import com.norvanix.media.congestion.StreamSession;
import com.norvanix.congestion.estimator.OveruseListener;
import com.norvanix.sdk.setting.Settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public class PacketLossDetector {
    private Logger logger;

    private final ExecutorService notifier;
    private double lossThreshold = Settings.WEBRTC_CC2_BITRATE_OVERUSE_EVENT_THRESHOLD.getValue();
    private long notifyInterval = Settings.WEBRTC_CC2_BITRATE_OVERUSE_EVENT_INTERVAL.getValue();
    private boolean enabled = Settings.WEBRTC_CC2_BITRATE_OVERUSE_EVENT.getValue();
    private boolean running = true;

    /**
     * Time of the last notification per session, written before the task is submitted.
     */
    private Map<StreamSession, Long> lastNotifiedTimes = new ConcurrentHashMap<>();

    public PacketLossDetector(Logger logger) {
        this.logger = logger;
        notifier = Executors.newSingleThreadExecutor();
    }

    public void detect(SessionBitrateState state, long currentBitrate) {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();

        // Loss must strictly exceed the threshold. The state needs a session attached, which
        // BitrateController.onReceiverReport sets before calling here.
        if (state.getAverageLoss() > lossThreshold && isNotifyDue(state.getSession(), now)) {
            logger.info("Packet loss on session " + state.getSession().getName() + " is " + state.getAverageLoss());
            notifyListeners(state.getSession(), currentBitrate, state.getLastTimestamp(), now);
        }
    }

    public void remove(StreamSession session) {
        lastNotifiedTimes.remove(session);
    }

    private boolean exceedsThreshold(long actual, long threshold) {
        long max = (long)(threshold + threshold * lossThreshold);
        if (actual > max) {
            return true;
        }
        return false;
    }

    private boolean isNotifyDue(StreamSession session, long now) {
        // A session never notified defaults to -1, so any current clock value is far past the
        // interval. Example: with an interval of 5000 and a last notification at 10000, 15001 is
        // due and 15000 is not.
        Long lastNotifiedTime = lastNotifiedTimes.getOrDefault(session, -1l);
        if (now - lastNotifiedTime > notifyInterval) {
            return true;
        }
        return false;
    }

    private void notifyListeners(final StreamSession session, final long bitrate, final long boundary, long now) {
        // Stored before submitting, so a rejected submission still counts against the interval.
        lastNotifiedTimes.put(session, now);

        try {
            // The single-thread executor runs listener calls one at a time, in submission order,
            // off the caller's thread.
            notifier.submit(new Runnable() {
                @Override
                public void run() {
                    for (OveruseListener listener : session.getOveruseListeners()) {
                        listener.onOveruse(bitrate, boundary);
                    }
                }
            });
        } catch (Exception e) {
            logger.warn("Bitrate overuse, failed to notify congestion listeners, " + e.getMessage());
        }
    }

    public void shutdown() {
        // The running flag makes shutdown act once; shutdownNow interrupts a notification in
        // progress and drops queued ones.
        if (running) {
            running = false;
            notifier.shutdownNow();
        }
    }
}
