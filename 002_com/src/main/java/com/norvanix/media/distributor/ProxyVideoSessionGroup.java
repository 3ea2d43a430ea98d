/*
 * Forwards already-encoded frames from a publisher session to subscriber sessions without
 * re-encoding. writeFrame caches each frame's packets for the inherited NACK retransmission, then
 * delivers the frame to each subscriber either inline or on a shared executor. FIR and PLI from
 * subscribers only set keyFrameRequested, which later incoming frames turn into a throttled PLI to
 * the publisher. REMB updates pass through the shared BitrateController, which pushes a key frame
 * time onto the publisher's RTP session.
 */
package com.norvanix.media.distributor;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.StreamPlayer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.rtcp.CongestionListener;
import com.norvanix.rtcp.feedback.ApplicationLayerMessage;
import com.norvanix.rtp.packet.feedback.RtcpFeedbackMessage;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rtcp.feedback.RtcpMessage;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.remote.transcoder.TranscoderAgent;

import java.util.concurrent.ExecutorService;

public class ProxyVideoSessionGroup extends VideoSessionGroup {

    /**
     * The executor is static, so it is shared by every proxy group instance.
     */
    private static final ExecutorService sendExecutor = ExecutorFactory.createExecutor("PROXY-VIDEO-SEND");

    /**
     * This and poolEnabled are read once for each instance when it is constructed.
     */
    private final boolean propagateFir = Settings.PROXY_PROPAGATE_FIR.getValue();

    /**
     * The publisher session, set through attachSession(VideoSession); sendFrame and setKeyFrameTime
     * use it without a null check, so it must be set before frames or session removals arrive.
     */
    private volatile VideoSession proxySession;

    private boolean poolEnabled = Settings.STREAMING_DISTRIBUTOR_VIDEO_PROXY_POOL_ENABLED.getValue();

    public ProxyVideoSessionGroup(MediaClient mediaClient, String name) {
        // No encoder and no codec are passed up; onDecoderResult and getName2 are overridden so
        // that the encoder-based base code paths are not used.
        super(null, mediaClient, null, name);
    }

    @Override
    public void onDecoderResult(DecoderResult result) {
        // Proxy group has no encoder; frames come through writeFrame
    }

    @Override
    public void writeFrame(AbstractDepacketizer af) {
        if (af != null) {
            long now = System.currentTimeMillis();
            // On a key frame that comes more than 500 ms after the previous one, a pending request
            // is dropped. For example, with the last key frame at 1000 and a new one at 1700, the
            // gap is 700 ms, so the flag is cleared and lastKeyFrameTime becomes 1700.
            // lastFrameTime is only updated on key frames.
            if (FrameType.videoFrameKey.equals(af.getHeader())) {
                lastFrameTime = now;
                if (lastFrameTime - lastKeyFrameTime > 500) {
                    if (log.isDebugEnabled()) {
                        log.debug("Request K-Frame from far end, off");
                    }
                    keyFrameRequested.set(false);
                }
                lastKeyFrameTime = now;
            }
            // This throttles PLIs to the publisher. For example, with a request pending and the
            // last key frame at 1000, a frame at 1400 waits, and a frame at 1600 sends the PLI,
            // which resets lastKeyFrameTime to 1600.
            if (keyFrameRequested.get() && (now - lastKeyFrameTime) > 500) {
                requestKeyFrame(now);
            }

            for (RtpPacket packet : af.getPackets()) {
                // The sequence number is masked to 16 bits so that cache keys match the wrapped
                // ids that NACK handling looks up. The put is done under lock because resendPacket
                // reads the cache under the same lock.
                packet.setSeqNumber(packet.getSeqNumber() & 0xFFFF);
                synchronized (lock) {
                    packetCache.put(packet.getSeqNumber(), packet);
                }
                retransmitter.trackPacket(packet);
            }

            for (VideoSession s : sessions.values()) {
                // With the pool enabled, the same frame object is captured by one task for each
                // session; sendFrame clones it only on the plain RTP branch.
                if (poolEnabled) {
                    sendAsync(s, af);
                } else {
                    sendFrame(s, af);
                }
            }

            // The time recorded covers caching and dispatch; with the pool enabled it does not
            // include the sends themselves.
            timing.add(System.currentTimeMillis() - now);
        }
    }

    private void sendAsync(VideoSession s, AbstractDepacketizer af) {
        sendExecutor.submit(() -> sendFrame(s, af));
    }

    private void sendFrame(VideoSession s, AbstractDepacketizer af) {
        s.getMediaSession().onOutgoingVideo(af);
        // On every frame, the publisher's player resolution overrides each subscriber's output
        // resolution; the input resolution is passed as null.
        if (proxySession.hasPlayerVideoResolution()) {
            VideoFormat format = proxySession.getVideoFormat();
            s.setVideoResolutions(null, new VideoResolution(format.getPlayerWidth(), format.getPlayerHeight()));
        }
        // The first matching delivery type wins, in this order: flash, HLS, AVCC relay, transcoder
        // agent, transponder, and otherwise RTP with a cloned frame.
        if (s.getMediaSession().isFlashStreaming()) {
            if (af instanceof StreamPlayer) {
                if (log.isTraceEnabled()) {
                    log.trace("Send video frame to flash, session id " + s.getId());
                }
                af.playStream(s);
            }
        } else if (s.getMediaSession().isHls()) {
            if (af instanceof StreamPlayer) {
                DistributorHelper.sendHls(s, (StreamPlayer) af);
            }
        } else if (s.isAvccRelay()) {
            if (af instanceof StreamPlayer) {
                DistributorHelper.sendAvcc(s, (StreamPlayer) af);
            }
        } else if (s.getMediaClient() instanceof TranscoderAgent) {
            s.getMediaClient().playVideo(af);
        } else if (s.getMediaSession().isTransponder()) {
            s.getMediaClient().playVideo(af);
        } else {
            if (log.isTraceEnabled()) {
                log.trace(this + " Feed video session " + s.getId() + " with frame " + af);
            }
            AbstractDepacketizer clone = af.clone();
            s.send(clone);
        }
    }

    @Override
    public void onRtcpPacket(CongestionListener listener, RtcpMessage message) {
        // NACK is handled by the base class, which resends from the packetCache filled in
        // writeFrame. Feedback types other than NACK, FIR and PLI fall through the switch with no
        // action.
        if (message instanceof RtcpFeedbackMessage) {
            RtcpFeedbackType type = ((RtcpFeedbackMessage) message).getType();
            switch (type) {
                case NACK:
                    super.onRtcpPacket(listener, message);
                    break;
                case FIR:
                case PLI:
                    if (log.isDebugEnabled()) {
                        log.debug("Received rtcp feedback " + type + ", request I-Frame from far end");
                    }
                    // When propagation is disabled, FIR and PLI are ignored entirely.
                    if (propagateFir) {
                        // The key frame request is forwarded to the publisher on the next incoming frame
                        keyFrameRequested.set(true);
                    }
                    break;
            }

        } else if (message instanceof ApplicationLayerMessage) {
            ApplicationLayerMessage remb = (ApplicationLayerMessage) message;
            if (remb.isRemb()) {
                // When the controller reports a change, its best session time is applied to the
                // publisher's key frame time. The base class consumes this value without using it.
                if (retransmitter.updateBitrate(remb.getBitrate(), listener)) {
                    setKeyFrameTime(retransmitter.consumeBestSessionTime());
                }
            }
        }
    }

    /**
     * Both the input and output resolution are set to the same value for current sessions. Storing
     * it in incomingResolution lets addSession apply it to later sessions, because with no encoder
     * it falls back to the incoming size.
     */
    public void setResolution(VideoResolution resolution) {
        incomingResolution = resolution;
        for (VideoSession session : sessions.values()) {
            session.setVideoResolutions(resolution, resolution);
        }
    }


    private void requestKeyFrame(long now) {
        // If no publisher is attached yet, the flag stays set and the request is retried on later
        // frames.
        if (proxySession != null) {
            log.info("Request K-Frame from far end");
            proxySession.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
            lastKeyFrameTime = now;
            keyFrameRequested.set(false);
        }
    }

    @Override
    public boolean removeSession(String id) {
        if (super.removeSession(id)) {
            // When the last subscriber leaves, -1 is passed as the publisher's key frame time.
            setKeyFrameTime(-1);
            return true;
        }
        return false;
    }

    private void setKeyFrameTime(long time) {
        CongestionListener rtpSession = proxySession.getRtpSession();
        // The value is applied only when the publisher's RTP session reports ready; otherwise it
        // is dropped.
        if (rtpSession.isReady()) {
            rtpSession.setKeyFrameTime((int) time);
        }
    }

    @Override
    public void attachSession(VideoSession session) {
        this.proxySession = session;
    }

    @Override
    public boolean isProxy() {
        return true;
    }

    @Override
    public String getName2() {
        return "VideoDistributor-PROXY-" + name;
    }
}
