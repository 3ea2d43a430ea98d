/*
 * Republishes an existing video stream through a transponder media session and forwards the
 * feeding session's media to a new local stream. The constructor finds the feeding session by
 * name, copies and sanitizes its SDP, prepares the outgoing stream and subscribes to the feeding
 * session's failure events. init() then builds the transponder session, negotiates SDP against
 * that copy and moves to CONNECTED, which publishes a clone of the stream. Media then arrives
 * through the MediaClient callbacks and is relayed as RTP to the published stream, with throttled
 * sender reports and keyframe requests. Each lifecycle change goes through transition(), which
 * guards the allowed moves between NEW, CONNECTED, FAILED and STOPPED.
 */
package com.norvanix.server.remote.transcoder;

import com.norvanix.transport.packet.ControlPacket;
import com.norvanix.transport.packet.RtpPacket;
import com.norvanix.transport.packet.rtcp.RtcpFeedback2;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.exception.MediaException;
import com.norvanix.media.params.AudioSdpParams;
import com.norvanix.media.params.DataSdpParams;
import com.norvanix.media.params.VideoSdpParams;
import com.norvanix.media.sdp.MediaDirection;
import com.norvanix.media.sdp.attribute.CodecAttributes;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.session.MediaSessionFactory;
import com.norvanix.media.listener.MediaSessionListener;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.processing.exception.ProxyRejectedException;
import com.norvanix.media.time.TimeInfo;
import com.norvanix.media.codec.CodecFactory;
import com.norvanix.media.codec.CodecUsage;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.rtp.frame.MediaFrame;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sip.stack.exception.SipException;
import com.norvanix.server.Server;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.IAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.impl.TranscoderAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderEncoderConfig;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.TranscoderAgentInitException;
import com.norvanix.server.remote.AgentCallbacks;
import com.norvanix.server.remote.AgentException;
import com.norvanix.server.remote.AgentContext;
import com.norvanix.server.remote.AgentState;
import com.norvanix.server.remote.PullAgent;
import com.norvanix.server.remote.webrtc.StateTransitionException;
import com.norvanix.server.session.exception.SessionNegotiationException;
import com.norvanix.util.StreamConverter;
import com.google.common.collect.Lists;

import gov.nist.javax.sdp.fields.AttributeField;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as a pull agent managed by TranscoderAgentManager and as the MediaClient handed to the
 * transponder session, so media reaches it through playAudio and playVideo.
 */
public class TranscoderAgent extends PullAgent implements MediaClient {

    private static final Logger logger = LoggerFactory.getLogger("TranscoderAgent");

    /**
     * This address is used as target when sending audio, video and RTCP to the published stream
     */
    private static final InetSocketAddress rtcpTarget = new InetSocketAddress("0.0.0.0", 9999);

    /**
     * Fixed to SUBSCRIBER at the end of the constructor, once every check has passed.
     */
    final AgentContext role;

    /**
     * Set in initialize to the feeding session's secondary media client if it has one, else its
     * primary client. The transponder session is subscribed to it and removed from it, and
     * getWCSClient and getMediaConfig delegate to it.
     */
    protected MediaClient feedingMediaClient;
    /**
     * Stays null until the CONNECTED transition clones stream into it. Relayed RTP, sender reports
     * and buildFilter all address this clone rather than stream.
     */
    protected Stream publishedStream;
    protected MediaSession feedingSession;
    /**
     * Created by init only while the state is NEW. shutdown detaches it from feedingMediaClient
     * and stops it.
     */
    protected MediaSession transponderSession;
    /**
     * Written only by setAgentState, which transition calls after a move has been accepted.
     */
    protected AgentState agentState = AgentState.NEW;
    protected TranscoderEncoderConfig encoderConfig;
    protected CodecFactory streamingCodec;
    protected int keyFrameInterval = Settings.TRANSCODER_AGENT_KEY_FRAME_INTERVAL.getValue().intValue();

    // SDP of the feeding session
    private SessionDescription feedingSdp;
    /**
     * Incremented once per relayed audio packet and masked to 16 bits when used, so 65536 goes out
     * as 0.
     */
    private int sequenceNumber = 0;
    
    // Time of the last audio sender report
    private Long lastAudioRtcpTime;
    /**
     * Starts at construction time, so the first PLI request waits at least one rtcpInterval after
     * the agent is built.
     */
    private long lastPliTime = System.currentTimeMillis();
    private Long lastVideoRtcpTime;
    /**
     * Milliseconds, compared with differences of System.currentTimeMillis. It throttles audio
     * sender reports, video sender reports and PLI requests alike.
     */
    private Long rtcpInterval = Settings.TRANSCODER_AGENT_RTCP_SEND_INTERVAL.getValue();

    /**
     * The type check comes before the cast in initialize. The feeding session must be found before
     * initialize, which reads its SDP and media clients. The audio-only check reads the feeding
     * stream's hasVideo flag.
     */
    public TranscoderAgent(AgentFilter startupAgent, AgentCallbacks callback) throws Exception {
        super(startupAgent, TranscoderAgentManager.getInstance());
        if (startupAgent instanceof TranscoderAgentFilter == false) {
            throw new RuntimeException("No encoder config in startup object in config '" + startupAgent.getRemoteStreamName() + "' not found");
        }
        feedingSession = MediaSessionRegistry.getInstance().findByStreamName(startupAgent.getRemoteStreamName());
        if (feedingSession == null) {
            throw new StreamNotFoundException("remoteStreamName '" + startupAgent.getRemoteStreamName() + "' not found");
        }
        streamingCodec = CodecFactory.create(null, true, CodecUsage.STREAMING);
        initialize(((TranscoderAgentFilter) startupAgent), callback);
        if (!isVideoStream(feedingSession)) {
            throw new TranscoderAgentInitException("Can't start transcoder for audio only stream");
        }
        role = AgentContext.SUBSCRIBER;
    }

    /**
     * Copies only positive values into the outgoing stream. A bitrate sets both bitrate and max
     * bitrate. A width needs a non-zero stream height, set here or earlier, so width 640 with no
     * height on a zero-height stream throws. A null config is replaced by an empty one, so
     * playVideo and applyEncoderSettings can read it without null checks.
     */
    void applyEncoderConfig(TranscoderAgentFilter startupAgent) throws TranscoderAgentInitException {
        encoderConfig = startupAgent.getEncoder();
        if (encoderConfig != null) {
            if (encoderConfig.getBitrate() != null && encoderConfig.getBitrate() > 0) {
                stream.setBitrate(encoderConfig.getBitrate());
                stream.setMaxBitrate(encoderConfig.getBitrate());
            }
            if (encoderConfig.getHeight() != null && encoderConfig.getHeight() > 0) {
                stream.setHeight(encoderConfig.getHeight());
            }
            if (encoderConfig.getWidth() != null && encoderConfig.getWidth() > 0) {
                if (stream.getHeight().intValue() == 0) throw new TranscoderAgentInitException("Height is not specified");
                stream.setWidth(encoderConfig.getWidth());
            }
        } else {
            encoderConfig = new TranscoderEncoderConfig();
        }
    }

    /**
     * Installs the sanitized feeding SDP as the remote description, then builds the local answer.
     * The inactive check reads the field, not the parameter; createSession passes the same object.
     */
    void negotiateSdp(MediaSession transponderSession, MediaSession feedingSession) throws ParseException,
            SdpException, MediaException, SipException, IOException, SessionNegotiationException {
        transponderSession.setRemoteSDP(feedingSdp.toString(), false, false);
        if (encoderConfig != null) {
          // Apply encoder settings unless the feeding video is inactive
          if (!this.feedingSession.getVideoSession().getSdpState().equals(MediaDirection.inactive)) {
            applyEncoderSettings(transponderSession);
          }
        }

        // The remote direction is widened by toSendRecv, so a recvonly or sendonly offer is
        // answered as sendrecv.
        AudioSdpParams audioParams = new AudioSdpParams(false, toSendRecv(transponderSession.getAudioSession().getRemoteSdpState()));
        // Audio is bound to the feeding audio session only when that session has a media
        // processor. Video is bound whenever a feeding session is given.
        if (feedingSession != null && feedingSession.getAudioSession().getMediaProcessor() != null) {
            audioParams.bindSession(feedingSession.getAudioSession());
        }
        VideoSdpParams videoParams = new VideoSdpParams(false, toSendRecv(transponderSession.getVideoSession().getRemoteSdpState()));
        if (feedingSession != null) {
          videoParams.bindSession(feedingSession.getVideoSession());
        }
        // The data channel is turned off in the answer.
        transponderSession.createLocalSdp(audioParams, videoParams, new DataSdpParams(false, null));
    }

    /**
     * The license check runs before anything is allocated. Most listener failures go to
     * handleError, which fails and shuts down the whole agent. onSessionEstablished subscribes the
     * new session to feedingMediaClient. onVideoFormat copies reported dimensions into the stream
     * only when both width and height are present.
     */
    protected MediaSession createSession() throws Exception {
        Server.licenseManager.check();
        CodecFactory codec = CodecFactory.create(null, true, CodecUsage.STREAMING);
        MediaSessionListener listener = new MediaSessionListener() {
            public void onSessionCreationProblem(String desc) throws SoftphoneCallException {
                handleError(new Exception("Failed by error"));
            }

            public void onNoRtpActivity(String callId) throws SoftphoneCallException {
            }

            public void onProxyClosed() {
                handleError((Throwable) null);
            }

            public void onIceFailed(String label) {
                handleError(new Exception("Failed by ICE error"));
            }

            public void onDtlsAlert(short alertLevel, short alertDescription, String alertMessage, Throwable cause) {
                handleError(cause);
            }

            public void onWrongFingerprint(String message, String remoteFingerprint) {
                handleError(new Exception("Fingerprint error"));
            }

            public void onVideoFormat(MediaSession pSession, VideoFormat videoFormat) {
                if (videoFormat.getWidth() != null && videoFormat.getHeight() != null) {
                    stream.setWidth(videoFormat.getWidth());
                    stream.setHeight(videoFormat.getHeight());
                }
            }

            public void onSessionEstablished(MediaSession session) {
                logger.info("Session established");
                try {
                    // A false return, or a ProxyRejectedException, fails the agent in the same way
                    // as a transport error.
                    boolean isSubscribeSuccessful = feedingMediaClient.addMediaSession(session);
                    if (isSubscribeSuccessful) {
                        logger.info("Media session subscribed to feeding session");
                    } else {
                        logger.warn("Failed to subscribe to session");
                        handleError(new Exception("Failed to subscribe to feeding session"));
                    }
                } catch (ProxyRejectedException e) {
                    logger.info("Transcoding required but disabled in settings", e.getMessage());
                    handleError(e);
                }
            }

            @Override
            public void onFFWriterError(Exception ex, boolean permanent) {
                logger.warn("FFWriter failed");
                handleError(ex);
            }

            @Override
            public void onSessionShutdown(MediaSession pSession) {

            }

        };

        // Passes this agent as the session's media client and a fresh streaming codec factory.
        MediaSession session = MediaSessionFactory.create(
                            stream.getMediaSessionId(),
                            this,
                            "WebRTC",
                            false,
                            false,
                            null,
                            codec,
                            null
                          );
        session.setTransponder(true);
        session.setStream(stream);
        session.setRecord(false);
        // The session is owned by the feeding client's id, not by this agent.
        session.setOwner(feedingMediaClient.getWCSClient().getClient().getClientId());
        session.addSessionEventListener(listener);

        // video resolution and bitrate
        session.setRequestedVideoResolution(stream.getWidth(), stream.getHeight());
        if (stream.getBitrate() > 0) {
            session.setRequestedVideoBitrate(stream.getBitrate(), false);
        }
        // Runs after the single-value call and replaces it when a min or max is set. Because
        // applyEncoderConfig also sets max bitrate, an encoder bitrate of 500 reaches both calls
        // and ends as min (stream min) to max 500.
        if (stream.getMinBitrate() > 0 || stream.getMaxBitrate() > 0) {
            session.setRequestedVideoBitrate(stream.getMinBitrate(), stream.getMaxBitrate(), false);
        }
        session.setRequestedVideoQuality(stream.getQuality());

        // audio bitrate
        if (stream.getAudioBitrate() > 0) {
            session.setRequestedAudioBitrate(stream.getAudioBitrate().intValue());
        }

        // Negotiation comes last, after all requested video and audio parameters are on the
        // session.
        negotiateSdp(session, feedingSession);

        return session;
    }

    /**
     * Maps recvonly and sendonly to sendrecv. sendrecv, inactive and null are returned unchanged.
     */
    protected MediaDirection toSendRecv(MediaDirection direction) {
        if (direction != null) {
            if (direction == MediaDirection.recvonly) {
                return MediaDirection.sendrecv;
            } else if (direction == MediaDirection.sendonly) {
                return MediaDirection.sendrecv;
            }
        }
        return direction;
    }

    void setAgentState(AgentState agentState) {
        this.agentState = agentState;
        logger.info("Agent " + getClientId() + " changed state to " + this.agentState);
    }

    @Override
    protected void shutdownInternal() {

    }

    /**
     * Reports the current time as the keep-alive moment without sending anything. The neighbouring
     * overrides turn refresh and port allocation off.
     */
    @Override
    protected long keepAliveSent() {
        return System.currentTimeMillis();
    }

    @Override
    protected boolean doSessionRefresh() {
        // do nothing
        return false;
    }

    @Override
    protected int allocatePort() {
        // do nothing
        return 0;
    }

    /**
     * The first call always sends, because the last time is null. Later calls send only when
     * strictly more than rtcpInterval has passed: with 5000 ms, a report at t=0 is followed by one
     * no earlier than t=5001.
     */
    void sendRtcpAudio(long timecode, long syncTime, long ntpTimestamp) {
        long rtcpTime = System.currentTimeMillis();
        if (lastAudioRtcpTime == null || rtcpTime - lastAudioRtcpTime > rtcpInterval) {
            local.playRtcpAudio(this, publishedStream, rtcpTarget, createSenderReport(timecode, syncTime, ntpTimestamp));
            lastAudioRtcpTime = rtcpTime;
        }
    }

    /**
     * Same throttle as the audio path, but with its own timestamp, so audio and video reports are
     * timed independently.
     */
    void sendRtcpVideo(long timecode, long syncTime, long ntpTimestamp) {
        long rtcpTime = System.currentTimeMillis();
        if (lastVideoRtcpTime == null || rtcpTime - lastVideoRtcpTime > rtcpInterval) {
            local.playRtcpVideo(this, publishedStream, rtcpTarget, createSenderReport(timecode, syncTime, ntpTimestamp));
            lastVideoRtcpTime = rtcpTime;
        }
    }

    /**
     * A null throwable is logged as "Session failed". The FAILED transition disconnects and
     * notifies first. shutdown then moves to STOPPED, which skips a second disconnect because the
     * state is already FAILED.
     */
    public void handleError(Throwable e) {
        logger.error(e != null ? e.getMessage() : "Session failed", e);
        try {
            transition(AgentState.FAILED);
        } catch (StateTransitionException ex) {
            logger.error("Failed ", ex);
        }
        shutdown();
    }

    /**
     * stopInternal runs first. Transponder teardown errors are logged, not thrown, so shutdown
     * always completes.
     */
    @Override
    public void shutdown() {
        stopInternal();
        if (transponderSession != null) {
            try {
                if (feedingMediaClient != null) {
                    feedingMediaClient.removeMediaSession(transponderSession);
                }
                transponderSession.stop();
            } catch (Exception e) {
                logger.error("Exception while terminating media transponder", e);
            }
        }
    }

    /**
     * A null filter matches everything, and a filter that isn't an AgentFilter matches nothing.
     * Each non-null criterion must hold. Status is compared to the state name ignoring case; the
     * URI and stream names must match exactly.
     */
    @Override
    public boolean matchesByFilter(IAgentFilter filter) {
        if (filter == null) {
            return true;
        }

        if (filter instanceof AgentFilter == false) {
            return false;
        }

        AgentFilter query = (AgentFilter) filter;
        return (query.getStatus() == null || query.getStatus().equalsIgnoreCase(agentState.toString()))
                && (query.getUri() == null || query.getUri().equals(this.uri.toASCIIString()))
                && (query.getRemoteStreamName() == null || query.getRemoteStreamName().equals(feedingSession.getStream().getName()))
                && (query.getLocalStreamName() == null || query.getLocalStreamName().equals(this.stream.getName()));
    }


    /**
     * The argument must be non-null, since equalsIgnoreCase is called on it.
     */
    public boolean matchesByUri(String uri) {
        return uri.equalsIgnoreCase(this.getUri().toASCIIString());
    }

    /**
     * Calls the superclass shutdown directly, so it does not re-enter this class's shutdown, which
     * calls this method. A refused STOPPED transition is logged and not rethrown.
     */
    @Override
    public void stopInternal() {
        super.shutdown();
        MediaClient feedingMediaClient = feedingSession.getMediaClient();
        logger.info("Client subscribers count " + feedingMediaClient.getSubscribersCount());
        logger.info("{}", feedingMediaClient.getWCSClient().getClientConfig());
        try {
            transition(AgentState.STOPPED);
        } catch (StateTransitionException e) {
            logger.error("Failed to shutdown ", e);
        }
    }

    /**
     * Commands from the local server session. setRemoteSDP only logs args[1], and
     * notifyPublishError fails the agent. A status event is converted from args[0]: FAILED fails
     * the agent, PUBLISHING moves to PROCESSED_LOCAL and announces readiness, and any other status
     * is ignored, as are unknown methods.
     */
    @Override
    public void call(String method, Object... args) {
        logger.debug("Received command " + method);
        if (method.equals("setRemoteSDP")) {
            String remoteSdp = args[1].toString();
            logger.info("Sdp from media engine " + remoteSdp);
        } else if ("notifyPublishError".equals(method)) {
            try {
                transition(AgentState.FAILED);
            } catch (StateTransitionException e) {
                logger.error("Failed ", e);
            }
        } else if ("notifyStreamStatusEvent".equals(method)) {
            Stream stream = StreamConverter.convert((TransferObject) args[0]);
            if (StreamStatus.FAILED.equals(stream.getStatus())) {
                logger.error("Stream local failed");
                try {
                    transition(AgentState.FAILED);
                } catch (StateTransitionException e) {
                    logger.error("Failed ", e);
                }
            } else if (StreamStatus.PUBLISHING.equals(stream.getStatus())) {
                try {
                    transition(AgentState.PROCESSED_LOCAL);
                } catch (StateTransitionException e) {
                    logger.error("Failed ", e);
                }
            }
        }
    }

    @Override
    public void binaryCall(byte[] arg0) {
    }

    @Override
    public String getClientIp() {
        return null;
    }

    @Override
    public String getPageUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String pageUrl) {

    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void disconnect(int statusCode, String message) {

    }

    /**
     * Snapshot of identity, state and encoder settings. It reads publishedStream, which is only
     * set after the CONNECTED transition.
     */
    public AgentFilter buildFilter() {
        TranscoderAgentFilter ls = new TranscoderAgentFilter();
        ls.setLocalMediaSessionId(publishedStream.getMediaSessionId());
        ls.setRemoteStreamName(feedingSession.getStream().getName());
        ls.setLocalStreamName(publishedStream.getName());
        ls.setUri(this.uri.toASCIIString());
        ls.setStatus(agentState.toString());
        ls.setEncoder(encoderConfig);
        return ls;
    }

    @Override
    public AgentContext getRole() {
        return role;
    }

    @Override
    public AgentState getAgentState() {
        return agentState;
    }

    @Override
    public void play() {

    }

    /**
     * The session is created only from NEW. If creation or the CONNECTED transition fails, the
     * partial session is shut down before the error is rethrown. start() runs whether or not a
     * session was created here, and every failure leaves wrapped in AgentException.
     */
    @Override
    public void init(IStreamProfile streamProfile) throws AgentException {
        super.init(streamProfile);
        try {
            if (AgentState.NEW.equals(agentState)) {
                /**
                 * Establish connection and create stream
                 */
                try {
                    logger.info("Connect to " + uri.toASCIIString());
                    transponderSession = createSession();
                    transition(AgentState.CONNECTED);
                } catch (Exception e) {
                    shutdown();
                    throw e;
                }
            }
            start();
        } catch (Exception e) {
            throw new AgentException(e);
        }
    }

    /**
     * Strips ICE credentials, fingerprint, ssrc, rtpmap and fmtp at both session and media level.
     * It zeroes each media port and address, then rebuilds each m-line's formats from the feeding
     * session's current codecs.
     */
    void sanitizeSdp(SessionDescription sdp) throws SdpException {
        // Handle whole-description parameters
        List<String> rejectAttributes = Lists.newArrayList("ice-ufrag", "ice-pwd", "ice-options", "fingerprint", "ssrc", "rtpmap", "fmtp");
        Iterator<AttributeField> attrIter = sdp.getAttributes(true).iterator();
        while (attrIter.hasNext()) {
            AttributeField attr = attrIter.next();
            if (rejectAttributes.contains(attr.getName())) {
                attrIter.remove();
            }
        }

        // Handle media descriptions
        Vector<MediaDescription> mediaDescriptions = sdp.getMediaDescriptions(false);
        for (MediaDescription md : mediaDescriptions) {
            // Set port to 0, ip to 0.0.0.0
            md.getMedia().setMediaPort(0);
            md.getConnection().setAddress("0.0.0.0");
            // Remove attributes again
            Iterator<AttributeField> mediaAttrIter = md.getAttributes(true).iterator();
            while (mediaAttrIter.hasNext()) {
                AttributeField attr = mediaAttrIter.next();
                if (rejectAttributes.contains(attr.getName())) {
                    mediaAttrIter.remove();
                }
            }

            // Re-write media formats
            rewriteMediaFormats(md);
        }
    }

    /**
     * An audio m-line takes the feeding audio player codec, and any other media type takes the
     * current video codec. The format list is cleared first, so it ends with exactly one payload
     * type: a feeding video codec with pt 102 leaves "102" as the only format.
     */
    protected void rewriteMediaFormats(MediaDescription media) throws SdpException {
        AudioCodec codec = "audio".equalsIgnoreCase(media.getMedia().getMediaType()) ? feedingSession.getAudioSession().getPlayerCodec() : feedingSession.getVideoSession().getCurrentCodec();
        Vector mediaFormats = media.getMedia().getMediaFormats(false);
        mediaFormats.clear();
        mediaFormats.add(String.valueOf(codec.getPt()));
        CodecAttributes.apply(codec, media.getAttributes(false));
    }

    @Override
    public WCSClient getWCSClient() {
        return feedingMediaClient.getWCSClient();
    }

    @Override
    public MediaConfig getMediaConfig() {
        return feedingMediaClient.getMediaConfig();
    }

    @Override
    public void callbackHold(String callId, Boolean hold) {

    }

    @Override
    public void notifyAudioCodec(String mediaSessionId, String codec) {

    }

    @Override
    public void notifyVideoFormat(VideoFormat format, String cltId) {

    }

    @Override
    public void notifyRecordComplete(RecordReport recordingDetails) {

    }

    /**
     * The sender report goes out (throttled) before the packet. Each chunk becomes one RTP packet
     * with the next 16-bit sequence number and the timecode as its timestamp. The method always
     * reports success.
     */
    @Override
    public boolean playAudio(String ncmConnectionId, AudioCodec codecNumber, byte[] audioData, long timecode, long syncTime) {
        sendRtcpAudio(timecode, syncTime, 0);
        RtpPacket rtp = new AudioDataChunk(codecNumber, audioData, timecode, syncTime).toRtpPacket();
        rtp.setSequenceNumber(sequenceNumber++ & 0xFFFF);
        rtp.setTimestamp(timecode);
        local.playAudioRtpPacket(this, publishedStream, rtcpTarget, rtp);
        return true;
    }

    @Override
    public void lostAudioPacket(int mediaSessionId) {
    }

    /**
     * Only the MediaFrame overload below relays video; these two throw.
     */
    @Override
    public void playVideo(String callId, AudioCodec codec, byte[] data, boolean marker, long timecode, Integer sequenceNumber, long syncTime) {
        throw new NotImplementedException("playVideo(String callId, ICodec codec, byte[] data, boolean marker, long timecode, Integer sequenceNumber, long syncTime)");
    }

    @Override
    public void playVideo(String callId, RtpPacket packet, IVideoStreamProfile videoProfile) {
        throw new NotImplementedException("playVideo(String callId, DataPacket packet)");
    }

    /**
     * With no key frame interval configured, a PLI is sent to the feeding video session at most
     * once per rtcpInterval, so the republished stream keeps receiving keyframes. With an
     * interval, applyEncoderSettings set the GOP size instead.
     */
    @Override
    public void playVideo(MediaFrame dataPacket) {
        this.sendRtcpVideo(dataPacket.getTimecode(), dataPacket.getSyncTime(), 0);
        long now = System.currentTimeMillis();
        if (encoderConfig.getKeyFrameInterval() == null) {
            if (now - lastPliTime > rtcpInterval) {
                feedingSession.getVideoSession().sendRTCPVideoFeedback(RtcpFeedback2.PLI, null);
                lastPliTime = now;
            }
        }
        for (RtpPacket pkt : dataPacket.getPackets()) {
            // Each packet's payload type is rewritten to the feeding current video codec, matching
            // the single format that rewriteMediaFormats advertised.
            pkt.setPayloadType(feedingSession.getVideoSession().getCurrentCodec().getPt());
            local.playVideoRtpPacket(this, publishedStream, rtcpTarget, pkt);
        }
    }

    @Override
    public void notifyControlPacket(ControlPacket rtp) {
    }

    @Override
    public void notifyAudioTime(TimeInfo audioTime) {
    }

    @Override
    public void notifyVideoTime(TimeInfo videoTime) {
    }

    @Override
    public void onVideoOrientation(String callId, int angle) {

    }

    /**
     * Refuses every media session offered to this agent.
     */
    @Override
    public boolean addMediaSession(MediaSession session) {
        return false;
    }

    @Override
    public void removeMediaSession(MediaSession session) {

    }

    @Override
    public void setH264CodecExtraData(byte[] extraData, RtpVideoConfig videoConfig) {

    }

    @Override
    public boolean isUsed() {
        return false;
    }

    @Override
    public void setMediaSession(MediaSession mediaSession) {
        
    }

    /**
     * CONNECTED is allowed only from NEW; it opens a local connection offering WebRTC, then clones
     * and publishes the stream. FAILED disconnects, unregisters and notifies, unless the state is
     * STOPPED, when it returns without changing state. STOPPED disconnects unless already FAILED.
     * Any unlisted state throws. On a CONNECTED agent, handleError goes FAILED (disconnect) and
     * then STOPPED (no disconnect), ending in STOPPED.
     */
    private void transition(AgentState state) throws StateTransitionException {
        switch (state) {
            case CONNECTED: {
                if (AgentState.NEW.equals(agentState)) {
                    Connection attrs = new Connection();
                    attrs.setMediaProviders(Lists.newArrayList("WebRTC"));
                    attrs.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
                    local.connection(this, attrs);
                    publishedStream = stream.clone();
                    local.publishStream(this, publishedStream);
                } else {
                    throw new StateTransitionException("Transition from " + agentState + " to " + AgentState.CONNECTED);
                }
                break;
            }
            case PROCESSED_LOCAL:
            case PROCESSED_REMOTE: {
                notifyReadyToPlay(publishedStream.getName());
                break;
            }
            case FAILED: {
                if (!agentState.equals(AgentState.STOPPED)) {
                    local.disconnect(this, "");
                    storage.removeAgent(this);
                    notifyPlayFailed("Stream failed");
                } else {
                    return;
                }
                break;
            }
            case STOPPED:
            {
                if (!agentState.equals(AgentState.FAILED)) {
                    local.disconnect(this, "");
                }
                break;
            }
            default:
                throw new StateTransitionException("Failed to transition to state " + state);
        }
        setAgentState(state);
    }

    /**
     * Decided by the stream's hasVideo flag, not by the negotiated media.
     */
    protected boolean isVideoStream(MediaSession streamMedia) {
        return streamMedia.getStream().isHasVideo();
    }

    /**
     * Encoder settings are applied before sanitizing, so a missing height aborts construction
     * before the feeding SDP is changed. The feeding-session listener shuts this agent down on
     * proxy close, ICE, DTLS, fingerprint, writer errors and session shutdown. The activity
     * cool-off is ACTIVITY_TIMER_TIMEOUT multiplied by the configured period.
     */
    private void initialize(TranscoderAgentFilter startupAgent, AgentCallbacks callback) throws TranscoderAgentInitException {
        // A copy of the feeding session's description is sanitized, so the original stays intact.
        try {
            feedingSdp = SdpFactory.getInstance().createSessionDescription(feedingSession.getLocalSessionDescription().toString());
        } catch (SdpException e) {
            throw new RuntimeException("Feeding media description is wrong", e);
        }
        applyEncoderConfig(startupAgent);

        try {
            sanitizeSdp(feedingSdp);
        } catch (SdpException e) {
            throw new RuntimeException("Feeding media description is wrong", e);
        }

        // The outgoing stream advertises the sanitized SDP and copies the feeding session's audio
        // and video flags.
        stream.setSdp(feedingSdp.toString());
        stream.setMediaProvider("WebRTC");
        stream.setMediaType("transcoder");
        stream.setHasAudio(feedingSession.hasAudio());
        stream.setHasVideo(feedingSession.hasVideo());
        stream.setPublished(true);

        if (feedingSession.getSecondaryMediaClient() != null) {
            feedingMediaClient = feedingSession.getSecondaryMediaClient();
        } else {
            feedingMediaClient = feedingSession.getMediaClient();
        }
        feedingSession.addSessionEventListener(new MediaSessionListener() {
            public void onSessionCreationProblem(String desc) {
            }

            public void onNoRtpActivity(String callId) {
            }

            public void onProxyClosed() {
                shutdown();
            }

            public void onIceFailed(String label) {
                shutdown();
            }

            public void onDtlsAlert(short alertLevel, short alertDescription, String alertMessage, Throwable cause) {
                shutdown();
            }

            public void onWrongFingerprint(String message, String remoteFingerprint) {
                shutdown();
            }

            public void onVideoFormat(MediaSession pSession, VideoFormat format) {
            }

            public void onSessionEstablished(MediaSession session) {
            }

            public void onSessionShutdown(MediaSession pSession) {
                shutdown();
            }

            @Override
            public void onFFWriterError(Exception ex, boolean permanent) {
                shutdown();
            }
        });
        addListener(callback);
        setName("TRANSCODER-AGENT-" + getClientId());
        /**
         * Configure activity timer
         */
        configureActivity(Settings.TRANSCODER_AGENT_ACTIVITY_TIMER_TIMEOUT.getValue().intValue(), ACTIVITY_TIMER_TIMEOUT * Settings.TRANSCODER_AGENT_ACTIVITY_TIMER_COOL_OFF_PERIOD.getValue().intValue());
    }

    /**
     * The watermark is always copied, even when null. Encoder priority is set only for the types
     * FF, OPENH264 or CUDA, in any case. Fps and GOP size are set only when positive, so a key
     * frame interval of 30 gives GOP size 30 and makes playVideo skip PLI requests.
     */
    private void applyEncoderSettings(MediaSession transponderSession) {
        RtpVideoConfig videoConfig = transponderSession.getVideoSession().getRtpVideoStreamer().getConfig();
        videoConfig.setWatermark(encoderConfig.getWatermark());
        if ("FF".equalsIgnoreCase(encoderConfig.getType())
                || "OPENH264".equalsIgnoreCase(encoderConfig.getType())
                || "CUDA".equalsIgnoreCase(encoderConfig.getType())) {
            logger.info("Set encoder priority " + encoderConfig.getType());
            videoConfig.setEncoderPriority(encoderConfig.getType());
        }
        if (encoderConfig.getFps() != null && encoderConfig.getFps() > 0) {
            videoConfig.setFps(encoderConfig.getFps());
        }
        if (encoderConfig.getKeyFrameInterval() != null && encoderConfig.getKeyFrameInterval() > 0) {
            videoConfig.setGopSize(encoderConfig.getKeyFrameInterval());
        }
    }
}
