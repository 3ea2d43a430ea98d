/*
 * Fans out depacketized video frames to a set of sessions on its own worker thread and answers
 * their RTCP feedback. pushFrame queues frames only while the subgroup is running; run polls the
 * queue, and processFrame caches each packet by its 16-bit sequence number, tracks it for bitrate
 * control and delivers the frame to each session by its delivery mode. New sessions, PLI and FIR
 * set a shared flag that processFrame turns into a key frame request once 500 ms have passed since
 * the last key frame; a proxy parent sends it to the far end through the source session, any other
 * parent to its resolution controller. NACKs are answered from the packet cache. start must run
 * before frames are accepted.
 */
package com.norvanix.media.distributor2;

import com.norvanix.rtp.packet.RtcpReceiverReport;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.congestion.estimator.impl.BitrateController;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.StreamPlayer;
import com.norvanix.media.distributor.IVideoDistributor;
import com.norvanix.media.distributor.DistributorHelper;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.session.VideoSession;
import com.norvanix.rtcp.CongestionListener;
import com.norvanix.rtcp.RtcpPacketListener;
import com.norvanix.rtcp.feedback.ApplicationLayerMessage;
import com.norvanix.rtp.packet.feedback.FeedbackPacket;
import com.norvanix.rtcp.feedback.GenericNackMessage;
import com.norvanix.rtcp.feedback.LostPacket;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rtcp.feedback.RtcpMessage;
import com.norvanix.server.remote.transcoder.TranscoderAgent;
import com.norvanix.util.PacketCache;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoSubgroupDistributor implements VideoSubgroup, Runnable, RtcpPacketListener {

    private static final Logger logger = LoggerFactory.getLogger(VideoSubgroupDistributor.class);
    /**
     * Capacity of the bounded frame queue; offers beyond it are refused.
     */
    private final int queueSize = Settings.STREAMING_DISTRIBUTOR_SUBGROUP_QUEUE_SIZE.getValue();
    /**
     * Poll timeout in milliseconds; it also bounds how long the worker takes to notice stop.
     */
    private final int queueMaxWaitingTime = Settings.STREAMING_DISTRIBUTOR_SUBGROUP_QUEUE_MAX_WAITING_TIME.getValue();
    /**
     * Guards running together with queue offers and thread start, so a frame is never queued after
     * stop.
     */
    private final Object lock = new Object();
    private final BlockingQueue<AbstractDepacketizer> queue;
    private volatile boolean running = false;
    private final String name;
    private final boolean propagateFir = Settings.PROXY_PROPAGATE_FIR.getValue();

    private final IVideoDistributor distributor;
    private final Map<String, VideoSession> sessions = new ConcurrentHashMap<>();
    private final Logger log;
    protected final BitrateController rtpRetransmitter;
    protected VideoResolution videoResolution = new VideoResolution(0, 0);
    /**
     * Recent outgoing packets keyed by 16-bit sequence number, read when a NACK arrives; it is
     * always accessed under cacheLock.
     */
    protected final PacketCache<Integer, RtpPacket> packetCache;
    protected final Object cacheLock = new Object();

    /** Last time of key frame, needed to make sure there aren't too many pli requests */
    protected volatile long lastKeyFrameTime = -1;

    /**
     * Time of the last key frame seen by processFrame.
     */
    protected volatile long lastFrameTime = -1;

    /**
     * Set by new sessions, PLI and FIR, and cleared once a key frame request is sent or a key
     * frame arrives after a gap of more than 500 ms.
     */
    protected AtomicBoolean keyFrameRequested = new AtomicBoolean(false);

    /**
     * Publishing session used for player resolution and, in proxy mode, as the target for PLI; it
     * may be null.
     */
    private VideoSession videoSource;

    /**
     * Creates new video subgroup.
     *
     * @param distributor parent distributor
     * @param mediaClient client media client
     * @param name subgroup name
     */
    public VideoSubgroupDistributor(IVideoDistributor distributor, MediaClient mediaClient, String name) {
        this.distributor = distributor;
        queue = new ArrayBlockingQueue<>(queueSize);
        log = mediaClient.getWCSClient().getLogger(name);
        rtpRetransmitter = new BitrateController(log);
        this.name = name;
        packetCache = DistributorHelper.createPacketCache();
    }

    /**
     * Begins processing queue entries.
     */
    @Override
    public void run() {
        log.info("Starting with queue size " + queue.size());
        try {
            while (running) {
                try {
                    // Waits up to queueMaxWaitingTime ms; a null result only means a timeout, and
                    // the loop checks running again.
                    AbstractDepacketizer frame = queue.poll(queueMaxWaitingTime, TimeUnit.MILLISECONDS);
                    int queueSize = queue.size();
                    if (log.isDebugEnabled()) {
                        log.debug("Subgroup queue size " + queueSize);
                    }
                    if (frame == null) {
                        continue;
                    }
                    processFrame(frame);
                } catch (InterruptedException e) {
                    log.warn("Interrupted");
                }
            }
        } catch (Exception e) {
            log.error("Got exception in video subgroup " + name, e);
            logger.error("Got exception in video subgroup " + name, e);
            running = false;
        }
        log.info("Ended with queue size " + queue.size());
    }

    private void processFrame(AbstractDepacketizer frame) {
        long now = System.currentTimeMillis();
        // A key frame that comes more than 500 ms after the previous one clears a pending request.
        // For example, with the last key frame at 1000 and a key frame at 1600, 600 > 500 clears
        // the flag.
        if (FrameType.videoFrameKey.equals(frame.getHeader())) {
            lastFrameTime = now;
            if (lastFrameTime - lastKeyFrameTime > 500) {
                if (log.isDebugEnabled()) {
                    log.debug("Request K-Frame from far end, off");
                }
                keyFrameRequested.set(false);
            }
            lastKeyFrameTime = now;
        }

        // Throttles requests: with the flag set, the last key frame at 1000 and a delta frame at
        // 1400, nothing is sent; a delta frame at 1501 triggers the request.
        if (keyFrameRequested.get()) {
            if (now - lastKeyFrameTime > 500) {
                requestKeyFrame(now);
            }
        }
        for (RtpPacket packet : frame.getPackets()) {
            // Sequence numbers are kept to 16 bits, so cache keys match the 16-bit packet ids
            // carried in NACKs.
            packet.setSequenceNumber(packet.getSequenceNumber() & 0xFFFF);
            synchronized (cacheLock) {
                packetCache.put(packet.getSequenceNumber(), packet);
            }
            rtpRetransmitter.trackPacket(packet);
        }
        // Every session is notified through onOutgoingVideo, then gets the frame through exactly
        // one delivery path; only the final branch sends a clone over RTP, so each RTP session
        // gets its own copy.
        for (VideoSession videoSession : sessions.values()) {
            videoSession.getMediaSession().onOutgoingVideo(frame);
            // The player resolution of the source is copied to each session on every frame,
            // whenever the source has one.
            if (videoSource != null && videoSource.hasPlayerVideoResolution()) {
                VideoFormat videoFormat = videoSource.getVideoFormat();
                videoSession.setVideoResolutions(null,
                        new VideoResolution(videoFormat.getPlayerWidth(), videoFormat.getPlayerHeight()));
            }
            if (videoSession.getMediaSession().isFlashStreaming()) {
                // The Flash, HLS and AVCC paths only handle StreamPlayer frames; other frame types
                // are skipped for those sessions.
                if (frame instanceof StreamPlayer) {
                    if (log.isTraceEnabled()) {
                        log.trace("Send video frame to flash, session id " + videoSession.getId());
                    }
                    frame.playStream(videoSession);
                }
            } else if (videoSession.getMediaSession().isHls()) {
                if (frame instanceof StreamPlayer) {
                    com.norvanix.media.distributor.DistributorHelper.sendHls(videoSession, (StreamPlayer) frame);
                }
            } else if (videoSession.isAvccRelay()) {
                if (frame instanceof StreamPlayer) {
                    com.norvanix.media.distributor.DistributorHelper.sendAvcc(videoSession, (StreamPlayer) frame);
                }
            } else if (videoSession.getMediaClient() instanceof TranscoderAgent) {
                videoSession.getMediaClient().playVideo(frame);
            } else if (videoSession.getMediaSession().isTransponder()) {
                videoSession.getMediaClient().playVideo(frame);
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(this + " Feed video session " + videoSession.getId() + " with frame " + frame);
                }
                videoSession.send(frame.clone());
            }
        }
    }

    /**
     * On the proxy path a missing video source leaves the flag set, so the next frame tries again;
     * otherwise the flag is cleared and the time is reset before the request is sent.
     */
    private void requestKeyFrame(long now) {
        if (distributor.isProxy()) {
            if (videoSource != null) {
                log.info("Request K-Frame from far end");
                videoSource.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
                lastKeyFrameTime = now;
                keyFrameRequested.set(false);
            }
        } else {
            lastKeyFrameTime = now;
            keyFrameRequested.set(false);
            distributor.getResolutionController().requestIFrame();
        }
    }

    @Override
    public void start() {
        // Checking running under the lock makes repeated start calls create only one worker
        // thread.
        synchronized (lock) {
            if (!running) {
                running = true;
                Thread thread = new Thread(this);
                thread.setName(name);
                thread.start();
            }
        }
    }

    @Override
    public void stop() {
        // Only clears the flag; the worker exits after its current poll, and frames still queued
        // are left unprocessed.
        synchronized (lock) {
            running = false;
        }
    }

    @Override
    public void pushFrame(AbstractDepacketizer frame) {
        synchronized (lock) {
            if (running) {
                // offer does not block; when the queue is full the frame is dropped without a log
                // entry.
                queue.offer(frame);
            } else {
                log.warn("Failed to write a frame to the stopped video subgroup");
            }
        }
    }

    @Override
    public void addSession2(VideoSession session) {
        // Outgoing statistics of the session feed the shared bitrate controller, which also
        // decides retransmissions.
        session.getOutgoingVideoStatistics().setSink(rtpRetransmitter);
        sessions.put(session.getId(), session);
        // When a resolution is known, an I-frame is requested from the resolution controller, and
        // the controller's resolution is used for the player resolution, falling back to the
        // subgroup's own resolution when it gives none.
        if (!videoResolution.equals(VideoResolution.EMPTY)) {
            VideoResolution playerResolution = null;
            if (distributor.getResolutionController() != null) {
                distributor.getResolutionController().requestIFrame();
                playerResolution = distributor.getResolutionController().getResolution();
            }
            if (playerResolution == null) {
                playerResolution = videoResolution;
            }
            session.setVideoResolutions(videoResolution, playerResolution);
        }
        // Marks a key frame as wanted and restarts the 500 ms window, so processFrame issues the
        // request about 500 ms later unless the flag is cleared first.
        lastKeyFrameTime = System.currentTimeMillis();
        keyFrameRequested.set(true);
        CongestionListener rtpSession = session.getRtpSession();
        if (rtpSession != null) {
            // Registers this subgroup for the session's RTCP feedback and activates the RTP
            // session.
            rtpSession.addListener(this);
            rtpSession.activate();
        }
    }

    @Override
    public boolean removeSession2(String sessionId) {
        // An unknown id gives a null session, which detachRtp ignores.
        VideoSession session = sessions.remove(sessionId);
        detachRtp(session);
        // True when the last session has left, and the bitrate controller is reset at that point.
        if (sessions.isEmpty()) {
            rtpRetransmitter.reset();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean containsSession2(String sessionId) {
        return sessions.containsKey(sessionId);
    }

    @Override
    public int getSessionCount2() {
        return sessions.size();
    }

    @Override
    public Collection<VideoSession> getSessions2() {
        // Read-only views over the live map, so they reflect later additions and removals.
        return Collections.unmodifiableCollection(sessions.values());
    }

    @Override
    public Collection<String> getSessionIds2() {
        return Collections.unmodifiableCollection(sessions.keySet());
    }

    @Override
    public boolean isVideo() {
        // Reports whether the worker loop is running.
        return running;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setSession(VideoSession videoSession) {
        videoSource = videoSession;
    }

    @Override
    public void onRtcpPacket(CongestionListener rtpSession, RtcpReceiverReport report) {

    }

    @Override
    public void onRtcpPacket(CongestionListener rtpSession, RtcpMessage packet) {
        if (packet instanceof FeedbackPacket) {
            RtcpFeedbackType type = ((FeedbackPacket) packet).getType();
            switch (type) {
                case PLI:
                case FIR:
                    // A proxy parent passes on a PLI or FIR only when the PROXY_PROPAGATE_FIR
                    // setting is on; any other parent always marks a key frame as wanted.
                    if (distributor.isProxy()) {
                        if (propagateFir) {
                            keyFrameRequested.set(true);
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Received rtcp feedback " + type + ", generate I-Frame");
                        }
                        keyFrameRequested.set(true);
                    }
                    break;
                case NACK:
                    for (LostPacket lostPacket2 : ((GenericNackMessage) packet).getLostPackets()) {
                        if (log.isDebugEnabled()) {
                            log.debug(
                                    "REQUEST GENERIC NACK - " + lostPacket2.getPacketId()
                                            + "; mask - " + lostPacket2.getMaskLostPackets()
                            );
                        }
                        // Lost packets are resent only to the session that sent the NACK, using
                        // its negotiated payload type.
                        VideoSession videoSession = sessions.get(rtpSession.getSessionId());
                        if (videoSession != null) {
                            int payloadType = videoSession.getRtpVideoStreamer().getConfig().getCodec().getPt();
                            int maskLostPacket = lostPacket2.getMaskLostPackets();
                            resendPacket(videoSession, lostPacket2.getPacketId(), payloadType);
                            // each set bit of the mask marks a lost packet following the reported one
                            for (int i = 0; i < 16; i++) {
                                if ((maskLostPacket >> i & 1) > 0) {
                                    if (!resendPacket(videoSession, ((lostPacket2.getPacketId() + i) + 1) & 0xFFFF, payloadType)) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        } else if (packet instanceof ApplicationLayerMessage) {
            // A REMB message updates the estimated bitrate for that RTP session, and the
            // controller is reset when updateBitrate reports true.
            if (((ApplicationLayerMessage) packet).isRemb()) {
                long bitrate = ((ApplicationLayerMessage) packet).getBitrate();
                if (rtpRetransmitter.updateBitrate(bitrate, rtpSession)) {
                    rtpRetransmitter.reset();
                }
            }
        }
    }

    @Override
    public void onRtcpPacket(CongestionListener rtpSession, RtcpSenderReport2 report) {

    }

    @Override
    public void onRtcpPacket(CongestionListener rtpSession, RtcpSenderReport report) {

    }

    private void detachRtp(VideoSession session) {
        if (session != null) {
            CongestionListener rtp = session.getRtpSession();
            if (rtp != null) {
                rtpRetransmitter.detach(rtp);
            }
        }
    }

    /**
     * Returns false only when the controller refuses a retransmission; a packet missing from the
     * cache returns true, so the NACK mask loop goes on. The cached packet is cloned, and its
     * payload type and timestamp are rewritten for this session before it is sent.
     */
    private boolean resendPacket(VideoSession session, int sn, int pt) {
        RtpPacket lostPacket = null;
        synchronized (cacheLock) {
            lostPacket = packetCache.get(sn);
        }

        if (lostPacket != null) {
            RtpPacket cloned = lostPacket.clone();
            cloned.setPayloadType(pt);
            DistributorHelper.applyRtpTimestamp(session, cloned);
            if (log.isDebugEnabled()) {
                log.debug("Re-send packet sn " + cloned.getSequenceNumber());
            }
            if (rtpRetransmitter.canRetransmit(lostPacket)) {
                session.getRtpSession().send(cloned);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to retransmit packet for session " + session.getId());
                }
                return false;
            }
        } else {
            if (log.isDebugEnabled()) {
                log.warn("Failed to find packet for re-send, sn " + sn);
            }
        }
        return true;
    }
}
