/*
 * Raises bitrate overuse events for sessions whose averaged packet loss is above a configured
 * threshold, at most once per interval per session. detectOveruse reads the loss from
 * SessionBitrateState and records the time per RtpSession. It then queues a task on a
 * single-thread executor that calls each of the session's congestion listeners, so listeners never
 * run on the caller's thread. removeSession forgets a session's timestamp and shutdown stops the
 * executor.
 */
package com.norvanix.estimator.controller;

import com.norvanix.media.session.RtpSession;
import com.norvanix.media.session.estimator.CongestionListener;
import com.norvanix.sdk.setting.Settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

/**
 * Notifies congestion listeners about high packet loss on sessions
 */
public class OveruseNotifier {
    private final double threshold;
    private final long interval;
    private final boolean enabled;
    private Logger logger;
    private final ExecutorService executor;
    private boolean active = true;

    /**
     * Time of the last event per session; entries stay until removeSession is called.
     */
    private Map<RtpSession, Long> lastNotified = new ConcurrentHashMap<>();

    public OveruseNotifier(Logger logger) {
        this.threshold = Settings.WEBRTC_CC2_BITRATE_OVERUSE_EVENT_THRESHOLD.getValue();
        this.interval = Settings.WEBRTC_CC2_BITRATE_OVERUSE_EVENT_INTERVAL.getValue();
        this.enabled = Settings.WEBRTC_CC2_BITRATE_OVERUSE_EVENT.getValue();
        this.logger = logger;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Check if overuse can be detected
     */
    public void detectOveruse(SessionBitrateState state, long bitrate) {
        // The enabled setting is read once in the constructor, so later changes to it do not
        // affect this instance.
        if (!enabled) return;

        long now = System.currentTimeMillis();

        // если потерь больше чем нужно и давно не было нотификации об этом, нотифицируем
        if (state.getLossRate() > threshold) {
            if (shouldNotify(state.getSession(), now)) {
                logger.info("Packet loss on session " + state.getSession().getId() + " is " + state.getLossRate());
                // The current overall send rate goes in as requestedBitrate and the session's last
                // boundary as reportedBitrate.
                notifyListeners(state.getSession(), bitrate,
                        state.getBoundary(), now);
            }
        }
    }

    public void removeSession(RtpSession rtpSession) {
        lastNotified.remove(rtpSession);
    }

    private boolean isAboveThreshold(long value, long baseline) {
        return (value > (long) (baseline + baseline * threshold));
    }

    private boolean shouldNotify(RtpSession session, long now) {
        // A session never notified uses -1, so its first event passes whenever the interval is
        // smaller than the current clock.
        return (now - lastNotified.getOrDefault(session, -1L) > interval);
    }

    private void notifyListeners(final RtpSession session,
                                          final long requestedBitrate,
                                          final long reportedBitrate,
                                          long now) {
        // The time is recorded before submission, so even a rejected task starts a new quiet
        // interval.
        lastNotified.put(session, now);

        // here we notify about exceeding requested bitrate
        try {
            // Listeners run in submission order on one background thread, so a slow listener
            // delays later events.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    for (CongestionListener listener: session.getCongestionListeners()) {
                        listener.onBitrateOveruse(requestedBitrate, reportedBitrate);
                    }
                }
            });
        } catch (Exception e) {
            // After shutdown the executor rejects new tasks; that ends here and is only logged.
            logger.warn("Bitrate overuse, failed to notify congestion listeners, " + e.getMessage());
        }
    }

    public void shutdown() {
        // The flag makes repeated calls do nothing.
        if (active) {
            active = false;
            executor.shutdownNow();
        }
    }
}
