/*
 * Tracks the total receive rate and per-SSRC loss state, both to pick one boundary bitrate and to
 * ration retransmissions. Packets feed receiveCounter, receiver reports feed each
 * SessionBitrateState and the PacketLossDetector, and updateBoundary proposals compete for
 * bestSession. A periodic caller runs computeBoundary, which drops inactive sessions and returns
 * the best session's boundary or -1, and uses getTimeUntilNextUpdate to schedule the next run.
 * bestSession is read and replaced under lock, while sessionStates is a concurrent map that some
 * paths touch without it.
 */
package com.norvanix.congestion.estimator.impl;

import com.norvanix.media.congestion.StreamSession;
import com.norvanix.media.stats.BitrateWindow;
import com.norvanix.rtp.packet.ReceiverReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.setting.Settings;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class BitrateController {
    private long minBitrate = Settings.WEBRTC_CC2_MIN_REMB_BITRATE_BPS.getValue();
    private long interval = Settings.WEBRTC_CC2_CC_INTERVAL.getValue();
    private double kNoise = Settings.WEBRTC_CC2_CC_K_NOISE.getValue();
    private boolean trackRetransmit = Settings.WEBRTC_CC2_CC_TRACK_JOINED_RETRANSMIT_BITRATE.getValue();
    private boolean enabled = Settings.WEBRTC_CC2_CC.getValue();

    private final Logger logger;

    private final BitrateWindow receiveCounter = new BitrateWindow();
    private final BitrateWindow retransmitCounter = new BitrateWindow();

    /**
     * Keyed by SSRC. Entries are created lazily by any lookup, so retransmits or boundary
     * proposals alone can create a state with no session attached.
     */
    private final Map<Long, SessionBitrateState> sessionStates = new ConcurrentHashMap<>();
    private final PacketLossDetector detector;

    private final Object lock = new Object();
    /**
     * -1 until start or computeBoundary runs; with -1, getTimeUntilNextUpdate comes out far below
     * zero, so the first update is due at once.
     */
    private long lastUpdateTime = -1;

    /**
     * The state whose boundary computeBoundary returns; null means no boundary, and any removal of
     * that state must clear it.
     */
    private SessionBitrateState bestSession = null;

    public BitrateController(Logger logger) {
        this.logger = logger;

        this.detector = new PacketLossDetector(logger);
    }

    public void onPacketReceived(RtpPacket packet) {
        receiveCounter.record(packet.getSize(), System.currentTimeMillis());
    }

    public boolean tryRetransmit(RtpPacket packet) {
        long now = System.currentTimeMillis();
        long currentBitrate = this.receiveCounter.getRate(now);

        // The per-session check compares that stream's retransmit rate with the total receive
        // rate, so a busier link allows more retransmission per stream.
        if (getOrCreateState(packet.getSsrc()).tryRecordRetransmit(packet, currentBitrate, now)) {
            // The controller-wide counter feeds only the warning in computeBoundary and
            // getRetransmitCounter.
            if (trackRetransmit) {
                retransmitCounter.record(packet.getSize(), now);
            }
            return true;
        }
        return false;
    }

    public void removeSession(StreamSession session) {
        synchronized (lock) {
            // States are keyed by the stream's SSRC, while the detector is keyed by the session
            // object itself.
            long ssrc = session.getStream().getSsrc();
            removeState(ssrc);
            detector.remove(session);
        }
    }

    private void removeState(long ssrc) {
        if (sessionStates.containsKey(ssrc)) {
            // ConcurrentHashMap.remove returns the removed state, so the identity check clears
            // bestSession only when that state was the best one.
            if (sessionStates.remove(ssrc) == bestSession) {
                bestSession = null;
            }
        }
    }

    private SessionBitrateState getOrCreateState(long ssrc) {
        return sessionStates.computeIfAbsent(ssrc, k -> new SessionBitrateState());
    }

    public boolean updateBoundary(long newBoundary, StreamSession session) {
        long now = System.currentTimeMillis();
        long currentBitrate = this.receiveCounter.getRate(now);

        SessionBitrateState sessionState = getOrCreateState(session.getStream().getSsrc());
        // The proposal is stored even when it is rejected below, so later comparisons and loss
        // notifications see the latest value.
        sessionState.setLastTimestamp(newBoundary);

        // Proposals under the configured minimum return false, even when this session is the
        // current best.
        if (newBoundary < minBitrate) {
            if (logger.isDebugEnabled()) {
                logger.debug("Boundary is less than min limit, ignore.");
            }
            return false;
        }

        synchronized (lock) {
            // A session qualifies when its average loss is at least 0.5 and the receive rate
            // exceeds its boundary; among candidates the lowest boundary wins. Example: best is at
            // 800000, and this session proposes 600000 with loss 0.6 while the receive rate is
            // 1000000, so it becomes best and true is returned.
            if (sessionState.isBoundaryCandidate(currentBitrate)
                    && (bestSession == null || bestSession.getLastTimestamp() > sessionState.getLastTimestamp())) {
                bestSession = sessionState;
                return true;
            }
            // A best session that no longer qualifies stays best and keeps returning true until it
            // is removed or beaten by a lower candidate.
            if (sessionState == bestSession) {
                return true;
            }
        }

        return false;
    }

    public void onReceiverReport(ReceiverReport report, StreamSession session) {
        SessionBitrateState state = this.getOrCreateState(session.getStream().getSsrc());
        // Attaching the session here is what lets removeStaleSessions and the detector reach it;
        // states that never get a report keep a null session.
        state.setSession(session);
        state.updateFromReport(report);

        long bitrate = receiveCounter.getRate(System.currentTimeMillis());
        // Loss is judged per session, but the bitrate handed to listeners is the total receive
        // rate.
        this.detector.detect(state, bitrate);
    }

    public long computeBoundary() {
        // Stamped first, so the next interval counts from this call even when the feature is
        // disabled.
        this.lastUpdateTime = System.currentTimeMillis();

        // Stale sessions are dropped before reading bestSession, and bestSession is cleared if it
        // was one of them.
        this.removeStaleSessions();

        long boundary = -1;

        // When disabled the result is always -1, though stale sessions are still removed and rates
        // still logged.
        if (this.enabled) {
            synchronized (lock) {
                boundary = bestSession == null ? -1 : bestSession.getLastTimestamp();
            }
        }

        long bitrate = receiveCounter.getRate(lastUpdateTime);
        if (logger.isDebugEnabled()) {
            StreamSession session = null;
            if (boundary != -1) {
                synchronized (lock) {
                    session = bestSession.getSession();
                }
            }
            logger.debug("Bitrate " + bitrate + " boundary " + boundary + " session " + (session == null ? "" : session.getName()));
        }

        // Only logs when retransmissions outpace received media; the returned boundary is
        // unaffected.
        if (trackRetransmit) {
            long retransmitBitrate = retransmitCounter.getRate(lastUpdateTime);
            if (retransmitBitrate > bitrate) {
                logger.warn("Retransmit bitrate " + retransmitBitrate);
            }
        }

        return boundary;
    }

    public long getTimeUntilNextUpdate() {
        // Example: lastUpdateTime 10000, interval 1000 and now 10400 give 600; the value turns
        // negative once an update is overdue.
        return this.lastUpdateTime + interval - System.currentTimeMillis();
    }

    private void removeStaleSessions() {
        synchronized (lock) {
            if (!sessionStates.isEmpty()) {
                Iterator<SessionBitrateState> iterator = sessionStates.values().iterator();

                while (iterator.hasNext()) {
                    SessionBitrateState sessionState = iterator.next();

                    StreamSession stoppedSession = sessionState.getSession();

                    // Only states with an attached, inactive session are dropped; states with no
                    // session stay until removeSession or reset.
                    if (stoppedSession != null && !stoppedSession.isActive()) {
                        iterator.remove();
                        if (sessionState == bestSession) {
                            bestSession = null;
                        }
                        // The detector's last notify time for that session is forgotten as well.
                        detector.remove(stoppedSession);
                    }
                }
            }
        }
    }

    public BitrateWindow getRetransmitCounter() {
        return retransmitCounter;
    }

    // The same members under the names the distributors use.

    public void trackPacket(RtpPacket packet) {
        onPacketReceived(packet);
    }

    public boolean canRetransmit(RtpPacket packet) {
        return tryRetransmit(packet);
    }

    public boolean updateBitrate(long newBoundary, StreamSession session) {
        return updateBoundary(newBoundary, session);
    }

    public void detach(StreamSession session) {
        removeSession(session);
    }

    /**
     * @return the boundary of the best session, as {@link #computeBoundary()} does.
     */
    public long consumeBestSessionTime() {
        // This also restarts the update interval and removes stale sessions.
        return computeBoundary();
    }

    /**
     * The update interval counts from now.
     */
    public void start() {
        this.lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Forgets all sessions and the best boundary.
     */
    public void reset() {
        synchronized (lock) {
            // Leaves the rate counters and the detector's per-session notify times as they are.
            sessionStates.clear();
            bestSession = null;
        }
    }

    public void stop() {
        // Stops the detector's notifier thread; later loss notifications are then rejected by the
        // executor and only logged as warnings.
        this.detector.shutdown();
    }
}
