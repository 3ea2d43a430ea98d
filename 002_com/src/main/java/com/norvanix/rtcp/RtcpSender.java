/*
 * Builds RTCP compound packets for one session and hands them to the session's rtpSender. Two
 * paths meet in run under one lock. The periodic path follows RtcpScheduler timing. The run-now
 * path, set by scheduleRunNow when NACKs, FIR, PLI or other feedback are due, sends only if the
 * scheduler's interval is below senderInterval, and it adds a REMB when a bitrate limit is set.
 * Requests are stored as flags and pending collections until a builder consumes them. terminate
 * stops scheduling and sends a closing SDES plus BYE.
 */
package com.norvanix.rtcp;

import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.rtp.packet.RtcpBye;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpFeedback;
import com.norvanix.rtp.packet.RtcpSdes;
import com.norvanix.rtp.packet.feedback.FullIntraRequestMessage;
import com.norvanix.rtcp.feedback.GenericNackMessage;
import com.norvanix.rtp.packet.feedback.NackRequestMessage;
import com.norvanix.rtcp.feedback.PictureLossIndication;
import com.norvanix.rtp.packet.feedback.SenderFeedbackMessage;
import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.rtp.util.Clock;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Generates RTCP report packets according to specified interval and perform bandwidth limitations
 */
public class RtcpSender implements Runnable {

    private final Logger log;
    private final RtpSessionExtension session;

    /**
     * Local synchronization source id.
     */
    private final long localSsrc;

    /**
     * Keys are the integers passed to registerSources, later listed in a NACK; 0 means waiting to
     * be reported, and any other value is the time after which the entry may be re-reported or
     * dropped. Example with RTT 100: reported at 1000 it is stamped 1100; registered again at 1150
     * it returns to 0 and is NACKed again, but a build at 1150 that runs first removes it.
     */
    private final Map<Integer, Long> pendingSourceTimes = new HashMap<>();
    private long nextFirTime = 0;
    /**
     * Incremented before each FIR is built, so the first FIR carries 2.
     */
    private int firSequence = 1;
    private boolean firRequested = false;
    private boolean nackRequested = false;
    private long nextPliTime = 0;
    /**
     * Written by onKeyframeSent outside the lock.
     */
    private volatile boolean pliRequested = false;
    private int pliCount = 0;
    private long limitedBitrate = -1;

    /**
     * Interval of periodic sender reports in seconds.
     */
    private double senderInterval = Settings.RTCP_SENDER_INTERVAL.getValue();
    private final RtcpScheduler bandwidthEstimator;
    private final SdesPacketBuilder packetBuilder;

    /**
     * Feedback handed in through onFeedback; each builder moves all of it into the compound and
     * clears the list.
     */
    private List<RtcpFeedback> pendingPackets = new ArrayList<>();
    private ScheduledFuture scheduledTask;
    /**
     * Several requests made before a run collapse into one run-now pass, because run clears the
     * flag with getAndSet; the later scheduled runs then take the periodic path.
     */
    private final AtomicBoolean runNowRequested = new AtomicBoolean(false);
    private final Object lock;
    private RateFeedbackListener feedbackListener = null;

    private long lastKeyframeTime = 0;
    private long pliIntervalMs = Settings.RTCP_PLI_REQUEST_INTERVAL.getValue();

    public RtcpSender(long ssrc, Logger log, RtpSessionExtension session) {
        this.localSsrc = ssrc;
        this.packetBuilder = new SdesPacketBuilder(ssrc);
        this.log = log;
        this.session = session;
        this.bandwidthEstimator = new RtcpScheduler(session.getBandwidth(), log);
        this.lock = new Object();
    }

    private void scheduleRunNow() {
        if (log.isDebugEnabled()) {
            log.debug("Rtcp run now");
        }
        synchronized (lock) {
            runNowRequested.set(true);
            TaskScheduler.schedule(this, 0);
        }
    }

    /**
     * Cancels any pending run without interrupting one in progress, then schedules the next one
     * after the scheduler's interval, computed with true here and false on the run-now path. This
     * method takes no lock itself; run calls it while holding the lock.
     */
    public void scheduleNextReport() {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
        }
        long nextDelay = bandwidthEstimator.computeInterval(true, session.sentPackets.get() > 0,
                session.getRemoteSource(null).getStats().isReceived());
        if (log.isDebugEnabled()) {
            log.debug("Rtcp schedule " + nextDelay);
        }
        scheduledTask = TaskScheduler.schedule(this, nextDelay);
    }

    @Override
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Rtcp tick");
        }
        synchronized (lock) {
            if (runNowRequested.getAndSet(false)) {
                if (log.isDebugEnabled()) {
                    log.debug("RTCP sender processing run now request");
                }
                // With sending disabled the request is dropped, and the run-now flag is already
                // cleared.
                if (session.sendEnabled.get()) {
                    long nextDelay = bandwidthEstimator.computeInterval(false, session.sentPackets.get() > 0,
                            session.getRemoteSource(null).getStats().isReceived());
                    double nextDelaySec = ((double) nextDelay) / 1000d;
                    // Example: nextDelay 1500 becomes 1.5 s; with senderInterval 5 the limited
                    // packet is sent, and with senderInterval 1 it is skipped and logged.
                    if (nextDelaySec < senderInterval) {
                        try {
                            RtcpCompound compound = buildLimitedPacket();
                            sendPacket(compound);
                            notifySent(compound);
                            bandwidthEstimator.updateAvgPacketSize(compound.getSize());
                        } catch (Exception e) {
                            log.error("Failed to send rtcp packet ", e.getMessage());
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("RTCP not enough bandwidth left");
                        }
                    }
                }
            } else {
                // Periodic path: sends only once the time the scheduler computed has come.
                if (bandwidthEstimator.getNextTime() <= Clock.now()) {
                    if (session.sendEnabled.get()) {
                        try {
                            RtcpCompound compound = buildReportPacket();
                            sendPacket(compound);
                            notifySent(compound);
                            bandwidthEstimator.updateAvgPacketSize(compound.getSize());
                        } catch (Exception e) {
                            log.error("Failed to send rtcp packet ", e.getMessage());
                        }
                    }
                }
                // The next periodic run is set up here only when the session's rescheduleRequested
                // flag is set.
                if (session.rescheduleRequested.get()) {
                    scheduleNextReport();
                }
            }
        }
    }

    private void notifySent(RtcpCompound compound) {
        // Reports only compounds that carried feedback, and only to a registered listener; the
        // keyframe callback also fires when the compound is marked as a PLI request.
        if (compound.getFeedbackCount() > 0 && feedbackListener != null) {
            feedbackListener.onFeedbackCount(compound.getFeedbackCount());
            if (compound.isPliRequest()) {
                feedbackListener.onKeyframeRequest();
            }
        }
    }

    /**
     * The BYE goes out only if a run was scheduled; clearing scheduledTask makes a second call do
     * nothing.
     */
    public void terminate() {
        if (log.isDebugEnabled()) {
            log.debug("Terminate rtcp");
        }
        synchronized (lock) {
            if (scheduledTask != null) {
                scheduledTask.cancel(false);
                scheduledTask = null;
                sendPacket(buildByePacket());
            }
        }
    }

    /**
     * Schedules sending of RTCP report packet as soon as possible.
     */
    public void sendRtcpNow() {
        synchronized (lock) {
            scheduleRunNow();
        }
    }

    /**
     * New integers get 0, and those whose re-report time has passed go back to 0; entries still
     * waiting, or already at 0, are left alone. A run-now pass is scheduled when any entry is 0.
     */
    public void registerSources(List<Integer> ssrcList) {
        synchronized (lock) {
            long currentTime = Clock.now();
            for (Integer sn : ssrcList) {
                if (pendingSourceTimes.containsKey(sn)) {
                    if (pendingSourceTimes.get(sn) > 0) {
                        if (currentTime > pendingSourceTimes.get(sn)) {
                            pendingSourceTimes.put(sn, 0L);
                        }
                    }
                } else {
                    pendingSourceTimes.put(sn, 0L);
                }
            }
            if (hasPendingReports()) {
                scheduleRunNow();
            }
        }
    }

    /**
     * FIR and PLI requests are accepted only after their gate time, and the next gate is now plus
     * the scheduler's last interval times 1000 plus RTT. Example: interval 1.0 and RTT 100 allow
     * the next request 1100 ms later. A SenderFeedbackMessage is restamped with the local SSRC and
     * queued, and a NackRequestMessage sets nackRequested.
     */
    public void onFeedback(RtcpFeedback feedbackMsg) {
        synchronized (lock) {
            if (feedbackMsg instanceof FullIntraRequestMessage) {
                // check interval
                if (Clock.now() > this.nextFirTime) {
                    this.firRequested = true;
                    this.nextFirTime = Clock.now() + (long) (bandwidthEstimator.getLastInterval() * 1000) + getRttMillis();
                }
            } else if (feedbackMsg instanceof PictureLossIndication) {
                if (Clock.now() > this.nextPliTime) {
                    this.pliRequested = true;
                    this.nextPliTime = Clock.now() + (long) (bandwidthEstimator.getLastInterval() * 1000) + getRttMillis();
                }
            } else if (feedbackMsg instanceof SenderFeedbackMessage) {
                ((SenderFeedbackMessage) feedbackMsg).setSenderSsrc(localSsrc);
                pendingPackets.add(feedbackMsg);
            } else if (feedbackMsg instanceof NackRequestMessage) {
                this.nackRequested = true;
            } else {
                log.warn("Can't send feedback " + feedbackMsg);
            }
            // A flag left set by an earlier call also triggers this; queued sender feedback on its
            // own waits for the next pass.
            if (firRequested || pliRequested || nackRequested) {
                scheduleRunNow();
            }
        }
    }

    public void sendNowOnRequest() {
        scheduleRunNow();
    }

    public void sendNowOnTerminate() {
        scheduleRunNow();
    }

    /**
     * Builds generic RTCP compound packet which contains a sender or receiver report, SDES packet, NACK packet,
     * PLI/FIR packets and pending feedback packets.
     *
     * @return Generic RTCP compound packet, which contains a sender or a receiver report.
     */
    private RtcpCompound buildReportPacket() {
        // Compound order is report, SDES, NACK, PLI, FIR, queued feedback, then the createPli
        // packet when nackRequested is set. The report is a sender report once any RTP has been
        // sent, and it carries a block only once the remote stats show reception; those stats are
        // passed as the jitter argument.
        List<RtcpFeedback> list = new ArrayList<>(2);
        // Add sender or receiver report.
        list.add(RtcpPacketFactory.createReportPacket(session.sentPackets.get() > 0,
                session.getRemoteSource(null).getStats().isReceived(),
                session.getRemoteSource(null).getStats(),
                Clock.now(),
                session.getRtpTimestamp(Clock.now()),
                session.sentPackets.get(),
                session.sentOctets.get(),
                localSsrc));

        // Add an SDES packet with information about the local source.
        list.add(buildSdesPacket());

        // Add a NACK packet with details of most recently reported missing RTP packets.
        int nackCount = 0;
        boolean pliAdded = false;
        // buildNackPacket also purges expired entries, so it runs whenever the map is not empty.
        if (pendingSourceTimes.size() > 0) {
            GenericNackMessage nack = buildNackPacket();
            if (nack != null) {
                list.add(nack);
                nackCount = nack.getLostPackets().size();
            }
        }
        pliAdded = addPliIfDue(list);
        // Add a FIR packet if requested.
        if (this.firRequested) {
            this.firRequested = false;
            this.firSequence++;
            list.add(RtcpPacketFactory.createFir(localSsrc, session.getRemoteSource(null).getSsrc(), this.firSequence));
            // A FIR marks the compound as a picture request, the same as a PLI does.
            pliAdded = true;
        }

        if (!pendingPackets.isEmpty()) {
            // Add all other feedback packets which have been received
            list.addAll(pendingPackets);
            pendingPackets.clear();
        }

        if (this.nackRequested) {
            this.nackRequested = false;
            list.add(RtcpPacketFactory.createPli(localSsrc, session.getRemoteSource(null).getSsrc()));
        }

        RtcpCompound comp = new RtcpCompound(list);
        comp.setLostCount(nackCount);
        comp.setPliPending(pliAdded);
        return comp;
    }

    /**
     * Builds generic RTCP compound packet which also contains REMB packet if the session bitrate limiter sets a limit.
     *
     * @return Generic RTCP compound packet, which contains REMB packet.
     */
    private RtcpCompound buildLimitedPacket() {
        // Same contents as buildReportPacket, except that the nackRequested packet comes before
        // the queued feedback and a REMB carrying the limiter's bitrate is added when that limit
        // is positive.
        List<RtcpFeedback> list = new ArrayList<>();
        // Add sender or receiver report.
        list.add(RtcpPacketFactory.createReportPacket(session.sentPackets.get() > 0,
                session.getRemoteSource(null).getStats().isReceived(),
                session.getRemoteSource(null).getStats(),
                Clock.now(),
                session.getRtpTimestamp(Clock.now()),
                session.sentPackets.get(),
                session.sentOctets.get(),
                localSsrc));

        // Add an SDES packet with information about the local source.
        list.add(buildSdesPacket());

        // Add a NACK packet with details of most recently reported missing RTP packets.
        int nackCount = 0;
        boolean pliAdded = false;
        if (pendingSourceTimes.size() > 0) {
            GenericNackMessage nack = buildNackPacket();
            if (nack != null) {
                list.add(nack);
                nackCount = nack.getLostPackets().size();
            }
        }
        pliAdded = addPliIfDue(list);
        // Add a FIR packet if requested.
        if (this.firRequested) {
            this.firRequested = false;
            this.firSequence++;
            list.add(RtcpPacketFactory.createFir(localSsrc, session.getRemoteSource(null).getSsrc(), this.firSequence));
            pliAdded = true;
        }

        if (this.nackRequested) {
            this.nackRequested = false;
            list.add(RtcpPacketFactory.createPli(localSsrc, session.getRemoteSource(null).getSsrc()));
        }

        if (session.bitrateLimiter != null) {
            long bitrate = session.bitrateLimiter.getLimit();
            if (bitrate > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("Limiting bitrate to " + bitrate);
                }
                limitedBitrate = bitrate;
                list.add(RtcpPacketFactory.createRemb(bitrate, localSsrc, session.getRemoteSource(null).getSsrc()));
            }
        }
        if (!pendingPackets.isEmpty()) {
            // Add all other feedback packets which have been received
            list.addAll(pendingPackets);
            pendingPackets.clear();
        }
        RtcpCompound comp = new RtcpCompound(list);
        comp.setLostCount(nackCount);
        comp.setPliPending(pliAdded);
        return comp;
    }

    /**
     * While the last keyframe is within pliIntervalMs, pliRequested stays true, so a later build
     * sends the PLI. Example: with an interval of 1000 and a keyframe 400 ms ago, no PLI is added
     * yet.
     */
    private boolean addPliIfDue(List<RtcpFeedback> list) {
        boolean pliAdded = false;
        if (this.pliRequested) {
            if (Clock.now() - lastKeyframeTime > pliIntervalMs) {
                this.pliRequested = false;
                list.add(RtcpPacketFactory.createRemb(localSsrc, session.getRemoteSource(null).getSsrc()));
                log.info("SendPLI " + session.remoteName + " ssrc " + session.getRemoteSource(null).getSsrc() + " local ssrc " + localSsrc);
                pliAdded = true;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Sending PLI request too often, last K-frame was " + (Clock.now() - lastKeyframeTime) + " ms ago");
                }
            }
        }
        return pliAdded;
    }
    private RtcpSdes buildSdesPacket() {
        RtpSsrcInfo info = session.localSource.getSourceInfo();
        // The CNAME is filled in once on the shared local source info and then reused.
        if (info.getCname() == null) {
            info.setCname("rtp/" + session.remoteName + '@' + session.getLocalAddress());
        }
        return packetBuilder.build(info);
    }

    /**
     * Clears any pending PLI and restarts the pliIntervalMs wait.
     */
    public void onKeyframeSent() {
        pliRequested = false;
        pliCount = 0;
        lastKeyframeTime = Clock.now();
    }

    /**
     * Builds generic RTCP compound packet which contains SDES packet and BYE packet.
     *
     * @return Generic RTCP compound packet, which contains SDES packet and BYE packet.
     */
    private RtcpCompound buildByePacket() {
        // 1. Add sender or receiver report depending on the RTP master parameter. Skip it.
        // 2. Add an SDES packet with information about the local source.
        final RtcpSdes sdesPacket = buildSdesPacket();
        // 3. Add a BYE packet indicating that the stream source is about to terminate.
        // BYE packet is sent after SDES packet.
        final RtcpBye byePacket = RtcpPacketFactory.createBye(localSsrc);
        return new RtcpCompound(sdesPacket, byePacket);
    }

    private boolean hasPendingReports() {
        return pendingSourceTimes.containsValue(0L);
    }

    /**
     * Builds and returns RTCP NACK packet for pending lost packets.
     *
     * @return RTCP NACK packet, or null if there are no pending sequence
     * gaps to generate NACK for.
     */
    private GenericNackMessage buildNackPacket() {
        // Collects every entry at 0 and stamps it with now plus RTT so it is not listed again
        // before then; entries whose stamp has passed are removed. Returns the sorted list as a
        // NACK, or null when no entry was at 0.
        long currentTime = Clock.now();
        long nextTime = currentTime + getRttMillis();

        List<Integer> list = new ArrayList<>();
        Iterator<Map.Entry<Integer, Long>> iter = pendingSourceTimes.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<Integer, Long> entry = iter.next();
            if (entry.getValue() == 0) {
                list.add(entry.getKey());
                entry.setValue(nextTime);
            } else if (entry.getValue() < currentTime) {
                iter.remove();
            }
        }
        if (list.size() > 0) {
            Collections.sort(list);
            return RtcpPacketFactory.createNack(list, localSsrc, session.getRemoteSource(null).getSsrc());
        }
        return null;
    }

    /**
     * Falls back to 100 ms when there is no remote source or its RTT is not yet positive.
     */
    private long getRttMillis() {
        long rttMs = 100;
        if (session.getRemoteSource(null) != null && session.getRemoteSource(null).getRttMs() > 0) {
            rttMs = session.getRemoteSource(null).getRttMs();
        }
        return rttMs;
    }

    public void setBitrate(double bitrate) {
        synchronized (lock) {
            bandwidthEstimator.setSenderBandwidth(bitrate);
        }
    }

    /**
     * Compounds built after the session has terminated are dropped with a warning.
     */
    private void sendPacket(RtcpCompound compound) {
        if (!session.isTerminated()) {
            session.rtpSender.enqueueCompound(compound);
        } else {
            // RTP session has already been terminated
            log.warn("Failed to send RTCP by RTP session terminated");
        }
    }

    public void setFeedbackListener(RateFeedbackListener feedbackListener) {
        this.feedbackListener = feedbackListener;
    }
}
