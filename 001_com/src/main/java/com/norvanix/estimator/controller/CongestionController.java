/*
 * Tracks the overall outgoing bitrate and per-SSRC congestion state, and picks the session whose
 * reported boundary should cap sending. Sent packets feed bitrateEstimator, and processPacket and
 * onSessionBoundary both read its rate. processPacket uses it to budget retransmits per SSRC.
 * onSessionBoundary uses it to elect bestSession, the exceeded session with the lowest boundary.
 * onFeedback attaches the RtpSession to its state, folds in the receiver report and hands loss
 * checks to OveruseNotifier. updateBitrate, spaced by timeToNextUpdate every interval ms, prunes
 * inactive sessions and returns the elected boundary or -1. bestSession is read and written under
 * lock, while sessions is a ConcurrentHashMap.
 */
package com.norvanix.estimator.controller;

import com.norvanix.rtp.packet.ReceiverReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.session.RtpSession;
import com.norvanix.media.stats.BitrateWindow;
import com.norvanix.sdk.setting.Settings;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class CongestionController {

    /**
     * Boundaries below this bitrate are ignored
     */
    private long minRembBitrate = Settings.WEBRTC_CC2_MIN_REMB_BITRATE_BPS.getValue();

    /**
     * Spacing in ms between updates, used only by timeToNextUpdate.
     */
    private long interval = Settings.WEBRTC_CC2_CC_INTERVAL.getValue();
    private double kNoise = Settings.WEBRTC_CC2_CC_K_NOISE.getValue();

    /**
     * When true, allowed retransmits are also fed into retransmitEstimator, whose rate
     * updateBitrate compares with the overall rate.
     */
    private boolean trackRetransmitBitrate = Settings.WEBRTC_CC2_CC_TRACK_JOINED_RETRANSMIT_BITRATE.getValue();

    /**
     * When false, updateBitrate always returns -1, so no boundary is applied.
     */
    private boolean ccEnabled = Settings.WEBRTC_CC2_CC.getValue();

    private final Logger logger;

    /**
     * Estimates overall session bitrate
     */
    private final BitrateWindow bitrateEstimator = new BitrateWindow();

    /**
     * Estimates retransmit overhead
     */
    private final BitrateWindow retransmitEstimator = new BitrateWindow();

    /**
     * Hold global session state
     */
    private final Map<Long, SessionBitrateState> sessions;

    /**
     * Event listener about bitrate state
     */
    private final OveruseNotifier overuseNotifier;

    private final Object lock = new Object();

    /**
     * Time of the last updateBitrate call; starting at -1 makes timeToNextUpdate negative, so the
     * first update is due at once.
     */
    private long lastUpdate;
    /**
     * Exceeded session with the lowest boundary so far; null when none qualifies or after it is
     * removed or pruned. Guarded by lock.
     */
    private SessionBitrateState bestSession;

    public CongestionController(Logger logger) {
        this.sessions = new ConcurrentHashMap<>();
        this.lastUpdate = -1;
        this.bestSession = null;
        this.logger = logger;
        this.overuseNotifier = new OveruseNotifier(logger);
    }

    public void onPacketSent(RtpPacket packet) {
        this.bitrateEstimator.record(packet.getSize(), System.currentTimeMillis());
    }

    /**
     * Returns true when the packet is accepted as a retransmit within its SSRC's budget, a share
     * of the current overall send rate; an unseen SSRC gets a fresh state first.
     */
    public boolean processPacket(RtpPacket packet) {
        long now = System.currentTimeMillis();
        long currentBitrate = this.bitrateEstimator.getRate(now);

        SessionBitrateState detector = getDetector(packet.getSsrc());
        boolean isRetransmit = detector.recordRetransmit(packet, currentBitrate, now);
        if (isRetransmit) {
            if (trackRetransmitBitrate) retransmitEstimator.record(packet.getSize(), now);
            return true;
        }
        return false;
    }

    public void removeSession(RtpSession rtpSession) {
        synchronized (lock) {
            this.forgetSession(rtpSession.getStream().getSsrc());
            this.overuseNotifier.removeSession(rtpSession);
        }
    }

    private void forgetSession(long ssrc) {
        if (this.sessions.containsKey(ssrc)) {
            // remove returns the dropped state, so the identity check clears bestSession only when
            // that state was the elected one.
            if (this.sessions.remove(ssrc) == this.bestSession) this.bestSession = null;
        }
    }

    private SessionBitrateState getDetector(long ssrc) {
        // Creates state on first use, so any SSRC seen by packets, boundaries or feedback keeps an
        // entry until removed or pruned.
        return this.sessions.computeIfAbsent(ssrc, s -> new SessionBitrateState());
    }

    /**
     * Processes a boundary reported for a session
     */
    public boolean onSessionBoundary(long processingNeed, RtpSession rtpSession) {
        long now = System.currentTimeMillis();
        long currentBitrate = this.bitrateEstimator.getRate(now);
        SessionBitrateState sessionState = getDetector(rtpSession.getStream().getSsrc());
        // The boundary is stored even when it is then ignored as below the minimum, so getBoundary
        // always reflects the last report.
        sessionState.setBoundary(processingNeed);

        if (processingNeed < this.minRembBitrate) {
            if (logger.isDebugEnabled()) logger.debug("Boundary is less than min limit, ignore.");
            return false;
        }

        synchronized (lock) {
            // Example: boundary 300000, current rate 500000 and average loss 0.6 count as exceeded
            // and replace a best session whose boundary is 400000; with loss 0.4 it is not
            // exceeded, and true is returned only if this state is already the best one.
            if (sessionState.isBoundaryExceeded(currentBitrate)) {
                if ((this.bestSession == null || this.bestSession.getBoundary() > sessionState.getBoundary())) {
                    this.bestSession = sessionState;
                    return true;
                }
            }

            // если пришла оценка от текущего, то оставляем его
            if (sessionState == this.bestSession) return true;
            else return false;
        }
    }

    /**
     * Processes receiver feedback for a session
     */
    public void onFeedback(ReceiverReport feedback, RtpSession rtpSession) {
        SessionBitrateState sessionState = getDetector(rtpSession.getStream().getSsrc());
        // The session must be attached before OveruseNotifier reads it, and pruneSessions can only
        // drop states that have received feedback.
        sessionState.setSession(rtpSession);
        sessionState.updateReceiverState(feedback);
        long currentBitrate = this.bitrateEstimator.getRate(System.currentTimeMillis());

        // here we detect overuse and notify congestion listeners
        this.overuseNotifier.detectOveruse(sessionState, currentBitrate);
    }

    public long timeToNextUpdate() {
        // Negative when an update is overdue.
        return lastUpdate + interval - System.currentTimeMillis();
    }

    public long updateBitrate() {
        this.lastUpdate = System.currentTimeMillis();

        // Pruning first keeps a best session whose RtpSession went inactive from being returned.
        pruneSessions();

        long boundary = -1;
        if (ccEnabled) {
            synchronized (lock) {
                // Read under lock because onSessionBoundary and pruning may change bestSession
                // from other threads.
                boundary = (this.bestSession == null) ? -1 : this.bestSession.getBoundary();
            }
        }

        long bitrate = this.bitrateEstimator.getRate(this.lastUpdate);

        if (logger.isDebugEnabled()) {
            // session for logs
            RtpSession bestRtpSession = null;
            if (boundary != -1) {
                synchronized (lock) {
                    bestRtpSession = (bestSession == null) ? null : bestSession.getSession();
                }
            }
            logger.debug("Bitrate " + bitrate + " boundary " + boundary + " session " + (bestRtpSession == null ? "" : bestRtpSession.getId()));
        }

        if (trackRetransmitBitrate) {
            long retransmitBitrate = this.retransmitEstimator.getRate(this.lastUpdate);
            // Only a warning; the retransmit rate does not change the returned boundary.
            if (retransmitBitrate > bitrate) {
                logger.warn("Retransmit bitrate " + retransmitBitrate);
            }
        }

        return boundary;
    }

    private void pruneSessions() {
        synchronized (lock) {
            if (this.sessions.isEmpty()) return;
            Iterator<SessionBitrateState> sessionIterator = this.sessions.values().iterator();
            while (sessionIterator.hasNext()) {
                // session is no longer active - forget it
                SessionBitrateState state = sessionIterator.next();
                RtpSession s = state.getSession();
                // States with no session yet, which have had no feedback, are kept.
                if (s != null && !s.isActive()) {
                    sessionIterator.remove();
                    if (state == this.bestSession) this.bestSession = null;
                    overuseNotifier.removeSession(s);
                }
            }
        }
    }

    public BitrateWindow getRetransmitEstimator() {
        return retransmitEstimator;
    }

    public void stop() {
        // Stops the notifier's executor; later overuse notifications are rejected and only logged.
        overuseNotifier.shutdown();
    }
}
