/*
 * Runs the video leg of a media session: it builds the RTP player that receives video and the RTP
 * streamer that sends it, picks codecs and streamer settings, tracks the negotiated SDP direction,
 * and sends RTCP video feedback. Expected order is construction, then init to register statistics
 * with the sampler, then initSessionAndPlayer for the receive path and initStreamer for the send
 * path, then send for outgoing frames, and finally stop. Incoming and outgoing frames pass through
 * onIncomingPacket and onOutgoingPacket, which update statistics and the stream or call
 * resolution. An RTP activity timer reads and resets the dataReceived flag that the receive
 * callbacks set.
 */
package com.norvanix.media.session;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.ResourceListener;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.rtp.RtpActivityTimerTask;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.rtp.RtpVideoPlayer;
import com.norvanix.media.rtp.RtpVideoStreamer;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.sdp2.BaseSdpBuilder;
import com.norvanix.media.sdp2.SdpFactoryImpl;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.stats.FeedbackStatistic;
import com.norvanix.media.stats.StatSamplerThread;
import com.norvanix.media.stats.StreamCounter;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.SessionState;
import com.norvanix.participant.Endpoint;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtcp.feedback.PictureLossIndication;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rtcp.RtpPacketListener;
import com.norvanix.rtcp.RtpSessionExtension;
import com.norvanix.congestion.estimator.OveruseListener;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.sip.call.SipCallImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoSession extends MediaStreamSession<AbstractDepacketizer> {

    private static final String LOGGER_NAME = "_com.norvanix.media.VideoSession";
    private static final Logger videoLogger = LoggerFactory.getLogger(LOGGER_NAME);

    private Logger logger;

    private RtpVideoStreamer rtpVideoStreamer;
    private RtpVideoPlayer rtpVideoPlayer;
    private VideoFormat videoFormat;

    /**
     * Observers told about every feedback request; the incoming statistics counter is added here
     * by the constructor.
     */
    private Set<ResourceListener> feedbackObservers = new HashSet<ResourceListener>();

    private FeedbackStatistic outgoingStatistics;
    private StreamCounter incomingStatistics;

    /**
     * Set by the receive callbacks and cleared by the activity timer task, which runs on a
     * scheduler thread, hence volatile.
     */
    private volatile boolean dataReceived = false;
    private ScheduledFuture rtpActivityTimer;

    private static final String MEDIA_STREAM_IDENTIFICATION = "2";

    private IVideoStreamProfile profile;


    /**
     * Both SDP directions start as inactive until negotiation updates them; stream names for the
     * counters fall back to an empty string when no stream is attached yet.
     */
    public VideoSession(MediaSession mediaSession, int localPort, boolean useIce,
                        boolean useDtls, Codecs localCodecs, int index) throws Exception {
        super(mediaSession, index);
        logger = mediaClient.getWCSClient().getLogger(LOGGER_NAME);

        preInit(localPort, useIce, useDtls, localCodecs);

        rtpParticipantInfo.setName("rtp/video/" + mediaSession.getId());

        sdpState = SdpDirection.inactive;
        remoteSdpState = SdpDirection.inactive;

        videoFormat = new VideoFormat();

        setMediaStreamIdentification(MEDIA_STREAM_IDENTIFICATION);

        printPort();

        incomingStatistics = new StreamCounter(mediaSession.getId() ,
                mediaSession.getStream() == null ? "" : mediaSession.getStream().getName());
        addVideoFeedbackObserver(this.incomingStatistics);

        outgoingStatistics = new FeedbackStatistic(mediaSession.getId() ,
                mediaSession.getStream() == null ? "" : mediaSession.getStream().getName());
    }

    /**
     * Called for each outgoing frame; the false flag tells updateResolution which side of a SIP
     * call this frame belongs to.
     */
    void onOutgoingPacket(AbstractDepacketizer depacketizer) {
        outgoingStatistics.onFrame(depacketizer);

        printCachedKeys();
        printPort();
        updateResolution(depacketizer, false);
    }

    void onIncomingPacket(AbstractDepacketizer depacketizer) {
        // A key frame is reported to the RTP session before statistics are counted.
        if (FrameType.videoFrameKey.equals(depacketizer.getHeader())) {
            rtpSession.onKeyFrame();
        }
        incomingStatistics.onFrame(depacketizer);

        printCachedKeys();
        printPort();
        updateResolution(depacketizer, true);
        // The idle check runs only when a stream is attached; each listener is called in its own
        // try block so one failing listener does not keep the rest from being told.
        if (mediaSession.getStream() != null && incomingStatistics.isIdle()) {
            logger.info("Incoming video rate reached idle threshold, stopping media session" +
                    ", rate " + incomingStatistics.getIdleBitrate() + " stream " + mediaSession.getStream());
            videoLogger.info("Incoming video rate reached idle threshold, stopping media session" +
                    ", rate " + incomingStatistics.getIdleBitrate() + " stream " + mediaSession.getStream());
            for (SessionListener listener : mediaSession.getSessionEventListeners()) {
                try {
                    listener.onIdleRateThresholdReached(mediaSession);
                } catch (Exception e) {
                    logger.warn("Failed to notify listener, method onIdleRateThresholdReached", e);
                }
            }
        }
    }

    public void setStreamName(String streamName) {
        this.incomingStatistics.setStreamName(streamName);
        this.outgoingStatistics.setStreamName(streamName);
    }

    /**
     * Acts only on key frames whose two header values are positive, and writes them into the
     * stream as width and height.
     */
    private void updateResolution(AbstractDepacketizer depacketizer, boolean incoming) {
        if (FrameType.videoFrameKey.equals(depacketizer.getHeader()) &&
                depacketizer.getPayloadType() > 0 && depacketizer.getClockRate() > 0) {
            if (mediaSession.getStream() != null) {
                mediaSession.getStream().setWidth(depacketizer.getPayloadType());
                mediaSession.getStream().setHeight(depacketizer.getClockRate());
            }
            SipCallImpl sipCall2 = mediaSession.getSipCall();
            if (sipCall2 != null) {
                // Picks which side of the call to update: when this session is the call's SIP
                // media session, incoming frames set the remote size and outgoing ones the local
                // size; otherwise it is the reverse. For example an incoming key frame on the SIP
                // media session compares true with true and updates the remote size. The call
                // status is sent on every such key frame, even when the size did not change.
                if (mediaSession.equals(sipCall2.getSipMediaSession()) == incoming) {
                    if (!new Integer(depacketizer.getPayloadType()).equals(sipCall2.getRemoteWidth()) ||
                            !new Integer(depacketizer.getClockRate()).equals(sipCall2.getRemoteHeight()) ) {
                        sipCall2.setRemoteWidth(depacketizer.getPayloadType());
                        sipCall2.setRemoteHeight(depacketizer.getClockRate());
                    }
                    sipCall2.getRtmpClient().getCallbackHandler().notifyCallStatus(sipCall2);
                } else {
                    if (!new Integer(depacketizer.getPayloadType()).equals(sipCall2.getLocalWidth()) ||
                            !new Integer(depacketizer.getClockRate()).equals(sipCall2.getLocalHeight()) ) {
                        sipCall2.setLocalWidth(depacketizer.getPayloadType());
                        sipCall2.setLocalHeight(depacketizer.getClockRate());
                    }
                    sipCall2.getRtmpClient().getCallbackHandler().notifyCallStatus(sipCall2);
                }
            }
        }
    }

    @Override
    public void initSessionAndPlayer(Endpoint localEndpoint, Endpoint remoteEndpoint)
        throws PortAllocationException {
        // Does nothing when video is disabled or an RTP session already exists, so repeated calls
        // do not build a second player.
        if (Settings.VIDEO_ENABLED.getValue() && rtpSession == null) {

            rtpVideoPlayer = new RtpVideoPlayer(mediaClient, this, null);

            List<Codec> entries = getCommonCodecList();
            // No common codecs means no RTP session is created; the player object is still kept.
            if (entries == null) return;

            RtpVideoConfig config = new RtpVideoConfig(entries, this);
            rtpVideoPlayer.setPayloadTypes(config);

            //initialize initial frame size
            videoFormat.setPlayerWidth(null);
            videoFormat.setPlayerHeight(null);

            newRtpSession(localEndpoint, remoteEndpoint, transformEngine, rtpVideoPlayer, rtpVideoPlayer, null);

            if (rtpVideoStreamer != null) {
                rtpVideoStreamer.setLocalAddress(localEndpoint.getAddress());
            }

            // Statistics and overuse listeners are attached only after newRtpSession actually
            // produced a session.
            if(rtpSession != null){
                rtpSession.setOutgoingStatistics(outgoingStatistics);
                if (rtpSession instanceof RtpSessionExtension)
                    ((RtpSessionExtension) rtpSession).setIncomingStatistics(incomingStatistics);

                for (SessionListener listener : mediaSession.getSessionEventListeners()) {
                    if (listener instanceof OveruseListener)
                        rtpSession.addOveruseListener((OveruseListener) listener);
                }
            }
        }
    }

    /**
     * Without a media processor the locally configured video codecs are used; an empty result is
     * turned into null, which callers treat as no usable codec.
     */
    public List<Codec> getCommonCodecList() {
        List<Codec> entries;
        if (mediaProcessor == null) {
            entries = codecs.getVideoCodecs();
        } else {
            entries = collectCodecs();
        }
        return entries.size() == 0 ? null : entries;
    }

    public synchronized void onReceiveDataWithCodec(int codecIndex) {
        dataReceived = true;
    }

    public synchronized void onReceiveDataWithCodec(Codec codec) {
        dataReceived = true;
    }

    @Override
    public Codec getCurrentCodec() {
        if (rtpVideoPlayer != null && rtpVideoPlayer.getPayloadTypes() != null) {
            return rtpVideoPlayer.getPayloadTypes().getCodec();
        }
        return null;
    }

    @Override
    public BaseSdpBuilder newSdpFactory() {
        return new SdpFactoryImpl(this, this.codecs);
    }

    @Override
    public void initStreamer(boolean isPublisher) {
        // No streamer is built when video is disabled, when there is no media processor or when it
        // is set to skip media.
        if (!Settings.VIDEO_ENABLED.getValue() || mediaProcessor == null || mediaProcessor.isSkipMedia()) {
            return;
        }

        super.initStreamer(isPublisher);

        if(rtpVideoStreamer ==  null){
            List<Codec> entries = collectCodecs();
            if (entries.size() == 0) return;

            RtpVideoConfig config = createStreamerConfig(entries);

            // For a proxied session whose id contains CLIENT-, the far leg's player config is
            // checked and any extradata and extra bytes it holds are copied into this streamer's
            // config, so the outgoing stream can carry them.
            if(proxySession != null && getId().contains("CLIENT-")){
                logger.debug("Try to retrieve h264 extra data for VideoSession " + this.getId());
                RtpVideoPlayer rtpVideoPlayer = proxySession.getMediaSession().getVideoSession().getRtpVideoPlayer();
                if (rtpVideoPlayer != null && rtpVideoPlayer.getPayloadTypes() != null) {
                    RtpVideoConfig rtpVideoConfig = rtpVideoPlayer.getPayloadTypes();
                    if (rtpVideoConfig.hasSpropParameterSets()) {
                        logger.debug("Add h264ExtraData to video config");
                        config.setExtradata(rtpVideoConfig.getExtradata());
                    }
                    if (rtpVideoConfig.hasExtraBytes()) {
                        logger.debug("Add kFrame to Streamer config");
                        config.storeExtraBytes(rtpVideoConfig.getExtraBytes());
                    }
                }
            }

            rtpVideoStreamer = new RtpVideoStreamer(this, config);

            // When the media session has an output pacer, the streamer is registered with it, and
            // send then routes frames through the pacer.
            if(getMediaSession().getOutputPacer() != null) {
                getMediaSession().getOutputPacer().addStreamer(rtpVideoStreamer);
            }
        }
    }

    private RtpVideoConfig createStreamerConfig(List<Codec> codecs) {
        RtpVideoConfig config;
        // Operator precedence groups the last two tests together: the plain config is used when a
        // profile is set, when there is no format, or when both streamer bitrate and quality are
        // not positive. With bitrate 0 and quality 5 the bitrate and quality constructor is used.
        if (profile != null || videoFormat == null || videoFormat.getStreamerBitrate() <= 0 && videoFormat.getQuality() <= 0) {
            config = new RtpVideoConfig(codecs, this);
        } else {
            config = new RtpVideoConfig(codecs, this, videoFormat.getStreamerBitrate(), videoFormat.getQuality());
        }

        // A profile takes priority over the stream's own settings, but it is not applied for HLS
        // sessions; without a profile the stream's settings are applied when a stream exists.
        if (profile != null) {
            if (!getMediaSession().isHls()) {
                config.applyConfig(
                        profile.getBitrate(),
                        profile.getQuality(),
                        profile.getCodecImpl(),
                        profile.getFps(),
                        profile.getGop(),
                        profile.getProfile(),
                        profile.getLevel(),
                        profile.getPreset()
                );
            }
        } else if (getMediaSession().getStream() != null) {
            Stream stream = getMediaSession().getStream();
            config.applyConfig(
                    stream.getBitrate(),
                    stream.getQuality(),
                    stream.getCodecImpl(),
                    stream.getFps(),
                    stream.getGop(),
                    stream.getProfile(),
                    stream.getLevel(),
                    stream.getPreset()
            );
        }

        return config;
    }

    private List<Codec> collectCodecs() {
        // Sorting happens only when this media session is not the controlling side; the order then
        // follows the proxied leg for CLIENT- sessions, the transcoding-avoidance algorithm unless
        // disabled, or plain priority. Dynamic codecs are always appended last.
        List<Codec> codecs = mediaProcessor.getCodecs();
        if (!mediaSession.isControlling()) {
            if (isProxied()) {
                if (getId().contains("CLIENT-")) {
                    Codecs.sortByPriorityList(codecs, proxySession.getMediaProcessor().getCodecs());
                } else {
                    if (!Settings.DISABLE_RTC_AVOID_TRANSCODING_ALG.getValue())
                        BaseSdpBuilder.collectCodecs(codecs, proxySession);
                    else
                        Codecs.sortByPriority(codecs);
                }
            } else {
                Codecs.sortByPriority(codecs);
            }
        }
        codecs.addAll(mediaProcessor.getDynamicCodecs());
        return codecs;
    }

    private boolean isProxied() {
        return proxySession != null && proxySession.getMediaProcessor() != null;
    }

    public boolean hasPlayerVideoResolution() {
        return videoFormat.getPlayerHeight() != null && videoFormat.getPlayerWidth() != null;
    }

    public void setVideoResolutions(VideoResolution reported_player_resolution, VideoResolution reported_streamer_resolution) {
        if(logger.isDebugEnabled()) {
            logger.info("setVideoResolutions: playerVideoResolution=" + reported_player_resolution
                    + " streamerVideoResolution=" + reported_streamer_resolution);
        }
        try {
            boolean notifyClient = false;

            // A reported size counts only when both sides are positive and differ from the stored
            // size or no size is stored yet; listeners and the client are told once even if both
            // player and streamer sizes changed.
            if (reported_player_resolution != null && reported_player_resolution.getWidth() > 0 && reported_player_resolution.getHeight() > 0 &&
                    (videoFormat.getPlayerHeight() == null || videoFormat.getPlayerWidth() == null ||
                            !videoFormat.getPlayerWidth().equals(reported_player_resolution.getWidth()) ||
                            !videoFormat.getPlayerHeight().equals(reported_player_resolution.getHeight()))) {

                notifyClient = true;
                videoFormat.setPlayerWidth(reported_player_resolution.getWidth());
                videoFormat.setPlayerHeight(reported_player_resolution.getHeight());
            }

            if (reported_streamer_resolution != null && reported_streamer_resolution.getWidth() > 0 && reported_streamer_resolution.getHeight() > 0 &&
                    (videoFormat.getStreamerHeight() == null || videoFormat.getStreamerWidth() == null ||
                            !videoFormat.getStreamerWidth().equals(reported_streamer_resolution.getWidth()) ||
                            !videoFormat.getStreamerHeight().equals(reported_streamer_resolution.getHeight()))) {

                notifyClient = true;
                videoFormat.setStreamerWidth(reported_streamer_resolution.getWidth());
                videoFormat.setStreamerHeight(reported_streamer_resolution.getHeight());
            }
            if (notifyClient) {
                for (SessionListener listener : mediaSession.getSessionEventListeners()) {
                    listener.onVideoFormat(mediaSession, videoFormat);
                }
                mediaClient.notifyVideoFormat(videoFormat, getId());
            }
        } catch (Exception ex) {
            logger.error("Can not notifyVideoFormat", ex);
        }
    }

    public void stop() {
        if(logger.isDebugEnabled()) logger.debug("stop id: " + getId());
        if(videoLogger.isDebugEnabled()) videoLogger.debug("stop id: " + getId());

        // The terminated flag makes a second stop only log; the port is released in the finally
        // block even when closing the RTP parts throws.
        if (!terminated) {
            try {
                stopRtpActivityTimer();
                if (rtpSession != null) {
                    // The player is detached as packet listener before the session is closed so it
                    // receives no further packets.
                    rtpSession.removePacketListener((RtpPacketListener) rtpVideoPlayer);
                    rtpSession.close();
                }
                if (rtpVideoStreamer != null) {
                    rtpVideoStreamer.stop();
                }
                if (rtpVideoPlayer != null) {
                    rtpVideoPlayer.onStop();
                }
                StatSamplerThread.getInstance().removeStatistics(incomingStatistics, outgoingStatistics);
            } catch (Exception ex) {
                logger.error("Can not stop media session correct " + getId(), ex);
                videoLogger.error("Can not stop media session correct " + getId(), ex);
            } finally {
                MediaSessionImpl.releasePort(localPort);
            }
            terminated = true;
            if(logger.isDebugEnabled()) logger.debug(getId() + " has been terminated");
            if(videoLogger.isDebugEnabled()) videoLogger.debug(getId() + " has been terminated");
        } else {
            logger.info(localPort + " already terminated");
            videoLogger.info(localPort + " already terminated");
        }
    }

    /**
     * Derives the local direction from the remote one first: remote sendonly gives recvonly,
     * remote recvonly gives sendonly when sending is allowed and inactive otherwise, remote
     * inactive gives inactive. Otherwise the current local state decides: recvonly becomes
     * sendrecv if sending is allowed, inactive becomes recvonly, anything else sendrecv.
     */
    public void detectSdpState() {
        if (sdpState == null) return; //mediastate not initialized
        SdpDirection state;

        if (SdpDirection.sendonly.equals(remoteSdpState)) {
            state = SdpDirection.recvonly;
        } else if (SdpDirection.recvonly.equals(remoteSdpState)) {
            if (sendAllowed) {
                state = SdpDirection.sendonly;
            } else {
                state = SdpDirection.inactive;
            }
        } else if (SdpDirection.inactive.equals(remoteSdpState)) {
            state = SdpDirection.inactive;
        } else if (SdpDirection.recvonly.equals(sdpState)) {
            if (sendAllowed) {
                state = SdpDirection.sendrecv;
            } else {
                state = SdpDirection.recvonly;
            }
        } else if (SdpDirection.inactive.equals(sdpState)) {
            state = SdpDirection.recvonly;
        } else {
            state = SdpDirection.sendrecv;
        }

        setSdpState(state);
    }

    @Override
    public void setSdpState(SdpDirection sdpState) {
        super.setSdpState(sdpState);
        // Incoming statistics are sampled only when this side receives, outgoing only when it
        // sends; sendrecv samples both.
        if (SdpDirection.sendonly.equals(sdpState) || SdpDirection.inactive.equals(sdpState)) {
            StatSamplerThread.getInstance().removeStatistics(incomingStatistics);
        } else {
            StatSamplerThread.getInstance().addStatistics(incomingStatistics);
        }

        if (SdpDirection.recvonly.equals(sdpState) || SdpDirection.inactive.equals(sdpState)) {
            StatSamplerThread.getInstance().removeStatistics(outgoingStatistics);
        } else {
            StatSamplerThread.getInstance().addStatistics(outgoingStatistics);
        }
    }

    @Override
    public void send(AbstractDepacketizer frame)
    {
        long now = System.currentTimeMillis();

        if(rtpVideoStreamer != null) {
            // When an output pacer exists, frames are queued by sequence number; otherwise each
            // packet is cloned before sending and the frame's own packets are left unchanged.
            isFirstPacket = false;

            if(getMediaSession().getOutputPacer() != null) {
                getMediaSession().getOutputPacer().enqueue(frame.getSeqNumber(), frame);
            } else {
                for (RtpPacket packet : frame.getPackets()) {
                    rtpVideoStreamer.sendPacket(packet.clone());
                }
            }
        } else {
            logger.debug("rtpVideoStreamer not ready yet!");
        }

        // The time spent in this call is passed to the outgoing statistics.
        outgoingStatistics.advanceClock(System.currentTimeMillis() - now);
    }

    @Override
    public void applyMetricFilter(HashMap<MetricType, AtomicInteger> filter) {
        incomingStatistics.applyConfig(filter);
        outgoingStatistics.applyConfig(filter);
    }

    public void addVideoFeedbackObserver(ResourceListener observer) {
        this.feedbackObservers.add(observer);
    }

    public boolean isRTCPVideoFeedbackAvailable() {
        // Feedback counts as available when the processor reports any of nack, nack pli or ccm
        // fir.
        return mediaProcessor != null && (
                mediaProcessor.hasRtcpFeedback("nack") ||
                mediaProcessor.hasRtcpFeedback("nack pli") ||
                mediaProcessor.hasRtcpFeedback("ccm fir")
        );
    }

    /**
     * Injected streams get the feedback first; the RTP path then needs both a session and a
     * processor.
     */
    public void sendRTCPVideoFeedback(RtcpFeedbackType feedbackType, List<Integer> nacks) {
        injectFeedback2(feedbackType, nacks);
        if (rtpSession == null || mediaProcessor == null) {
            return;
        }
        if(logger.isDebugEnabled()) logger.debug("sendRTCPVideoFeedback requested, type " + feedbackType);
        // The cases fall through on purpose: a NACK that cannot be sent, or has no list, is tried
        // as PLI, then as FIR; only when none is allowed does the warning below run.
        switch (feedbackType) {
            case NACK:
                if (hasAccessToSendFeedback("nack") && nacks != null) {
                    rtpSession.sendNack(nacks);
                    notifyFeedbackObservers(RtcpFeedbackType.NACK);
                    return;
                }
            case PLI:
                if (hasAccessToSendFeedback("nack pli")) {
                    rtpSession.sendPictureLossIndication(new PictureLossIndication());
                    notifyFeedbackObservers(RtcpFeedbackType.PLI);
                    return;
                }
            case FIR:
                if (hasAccessToSendFeedback("ccm fir")) {
                    rtpSession.sendFir();
                    notifyFeedbackObservers(RtcpFeedbackType.FIR);
                    return;
                }
        }
        logger.warn("Can't send rtcp video feedback " + feedbackType + ", no support at far end");
    }

    private void injectFeedback2(RtcpFeedbackType feedbackType, List<Integer> nacks) {
        // The secondary client's injector is preferred when it is injected; at most one injector
        // receives the feedback.
        if (mediaSession.getSecondaryMediaClient() != null && mediaSession.getSecondaryMediaClient().isInjected()) {
            mediaSession.getSecondaryMediaClient().getStreamInjector().injectFeedback(feedbackType, nacks);
            notifyFeedbackObservers(feedbackType);
        } else if (mediaClient.isInjected()) {
            mediaClient.getStreamInjector().injectFeedback(feedbackType, nacks);
            notifyFeedbackObservers(feedbackType);
        }
    }

    public boolean hasAccessToSendFeedback(String feedbackType) {
        // Since && binds tighter than ||, a type is allowed when the processor negotiated it, or
        // when this is a SIP call and forced RTCP feedback is enabled.
        return mediaProcessor.hasRtcpFeedback(feedbackType) || mediaSession.isSipCall() && Settings.SIP_FORCE_RTCP_FEEDBACK.getValue();
    }

    private void notifyFeedbackObservers(RtcpFeedbackType feedbackType) {
        RemoteEventLogger.getInstance().logStreamEvent(mediaSession.getStream(), SessionState.SENT_PLI, "");
        // Each observer is called in its own try block so one failure does not stop the others.
        for (ResourceListener listener : feedbackObservers) {
            try {
                listener.handle(feedbackType);
            } catch (Exception e) {
                logger.warn("Failed to notify feedback observer " + listener);
            }
        }
    }

    public VideoFormat getVideoFormat() {
        return videoFormat;
    }

    public RtpVideoPlayer getRtpVideoPlayer() {
        return rtpVideoPlayer;
    }

    public RtpVideoStreamer getRtpVideoStreamer() {
        return rtpVideoStreamer;
    }

    public FeedbackStatistic getOutgoingVideoStatistics() { return outgoingStatistics; }

    public StreamCounter getIncomingVideoStatistics() { return incomingStatistics; }

    public void startRtpActivityTimer() {
        // Starts at most one timer; if scheduling throws, the field stays null and a later call
        // can try again.
        if (rtpActivityTimer == null) {
            RtpActivityTimerTask timerTask = new RtpActivityTimerTask(RtpActivityTimerTask.VIDEO_ACTIVITY_NAME) {

                @Override
                public boolean isEnabled() {
                    return mediaSession.isVideoRtpActivityEnabled();
                }

                @Override
                public boolean isRtpReceived() {
                    return dataReceived;
                }

                @Override
                public void setActivityFlag(boolean flag) {
                    dataReceived = flag;
                }

                @Override
                public SdpDirection getSdpState() {
                    // RTSP media is always treated as receive-only for activity checks, whatever
                    // the negotiated state.
                    if (VideoSession.this.getMediaClient().getMediaConfig().getClientConfig().isRtspMedia())
                        return SdpDirection.recvonly;
                    else
                        return VideoSession.this.sdpState;
                }

                @Override
                public MediaSession getSession() {
                    return mediaSession;
                }

                @Override
                public void cancelTimer() {
                    VideoSession.stopActivityTimerFor(VideoSession.this);
                }
            };
            try {
                long timeout = mediaSession.getRtpActivityTimeout();
                // The same timeout serves as initial delay and as period.
                rtpActivityTimer = TaskScheduler.schedule(timerTask, timeout, timeout);
                logger.info("Rtp activity detecting started, port " + getLocalPort());
            } catch (Throwable t) {
                logger.warn("Failed to start rtp activity detecting, port " + getLocalPort());
            }
        }
    }

    @Override
    public List<HeaderExtensionType> getConfiguredExtensions() {
        List<HeaderExtensionType> extensions = new ArrayList<>();

        // The extension list is built fresh on each call from settings and the stream's
        // orientation flag.
        if (Settings.WEBRTC_CC2_TWCC.getValue())
            extensions.add(HeaderExtensionType.TRANSPORT_WIDE_CC);
        if (mediaSession.getStream() != null && mediaSession.getStream().getCvoExtension())
            extensions.add(HeaderExtensionType.VIDEO_ORIENTATION);

        if (Settings.WEBRTC_SDES_EXTENSIONS.getValue()) {
            extensions.add(HeaderExtensionType.SDES_MID);
            extensions.add(HeaderExtensionType.SDES_RID);
        }

        return extensions;
    }

    private void stopRtpActivityTimer() {
        if (rtpActivityTimer != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Stop video rtpActivityTimer");
            }
            // Cancelling with true may interrupt a running check; the field is cleared so the
            // timer can be started again.
            rtpActivityTimer.cancel(true);
            rtpActivityTimer = null;
        }
    }

    public void init() {
        StatSamplerThread.getInstance().addStatistics(incomingStatistics, outgoingStatistics);
    }

    public IVideoStreamProfile getProfile() {
        return profile;
    }

    public void setProfile(IVideoStreamProfile profile) {
        this.profile = profile;
    }

    // used by the rtp activity timer task to stop the timer of this session
    static void stopActivityTimerFor(VideoSession videoSession) {
        videoSession.stopRtpActivityTimer();
    }

}
