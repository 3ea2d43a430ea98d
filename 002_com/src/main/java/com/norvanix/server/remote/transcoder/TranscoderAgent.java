/*
 * Builds a transcoded copy of a stream that is already being published. The constructor finds the
 * feeding session by stream name, copies and strips its SDP, and attaches a listener that shuts
 * the agent down when the feeding session fails. init then creates a transponder media session
 * from that SDP and the encoder settings, and moves the agent from NEW to CONNECTED, which
 * publishes a clone of the stream. Media then arrives through the MediaClient callbacks playAudio
 * and playVideo(AbstractDepacketizer), which restamp packets, add throttled sender reports and
 * key-frame requests, and forward them. All state changes go through applyTransition.
 */
package com.norvanix.server.remote.transcoder;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.error2.MediaException;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.processing.error.ProcessingException;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.sdp2.BaseSdpBuilder;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionFactory;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.session2.OfferDescriptionConfig;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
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
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.remote.AgentInitException;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.AgentState;
import com.norvanix.server.remote.BaseAgent;
import com.norvanix.server.remote.webrtc.AgentException;
import com.norvanix.sip.call.error.ProtocolException;
import com.norvanix.media.sync.TimePair;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.util.AmfConverter;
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
 * WCS agent which retransmits tracks from one stream and publishes them to another
 */
public class TranscoderAgent extends BaseAgent implements MediaClient {

    /**
     * The logger name is a fixed string, not the class name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("TranscoderAgent");
    /**
     * Static, so every agent shares it; it is passed as the address argument on each RTCP, audio
     * and video play call made to local.
     */
    private static final InetSocketAddress remoteRtcpAddress = new InetSocketAddress("0.0.0.0", 9999);

    /**
     * Assigned only at the end of the constructor, so it is set only on an agent whose
     * construction succeeded.
     */
    final AgentRole role;
    /**
     * The feeding session's secondary media client if it has one, otherwise its main client. The
     * transponder session subscribes to it in onSessionEstablished and leaves it in shutdown.
     * getWCSClient and getMediaConfig delegate to it.
     */
    protected MediaClient feedingClient;

    /**
     * Null until the CONNECTED transition clones stream into it. playAudio, playVideo and
     * createFilter dereference it, so they rely on init having reached CONNECTED.
     */
    protected Stream localStream;

    /**
     * Never null after construction, because the constructor throws StreamNotFoundException when
     * the lookup finds nothing.
     */
    protected MediaSession feedingSession;
    /**
     * Stays null if createTranscoderSession throws in init; shutdown checks for that.
     */
    protected MediaSession transponderSession;

    /**
     * Changed only by setState, which only applyTransition calls.
     */
    protected AgentState state = AgentState.NEW;

    /**
     * Never null once applyEncoderConfig has run, because a missing config is replaced by an empty
     * one.
     */
    protected TranscoderEncoderConfig encoderConfig;

    protected Codecs codecContext;

    protected int keyFrameInterval = Settings.TRANSCODER_AGENT_KEY_FRAME_INTERVAL.getValue().intValue();

    /**
     * A parsed copy of the feeding session's local description, stripped by sanitizeSdp. It
     * becomes the stream's SDP and the transponder session's remote SDP.
     */
    private SessionDescription localSdp;
    /**
     * Counter for outgoing audio packets. Only its low 16 bits are written to each packet.
     */
    private int sequenceNumber = 0;
    /**
     * Null until the first audio report is sent, so the first playAudio call always sends one.
     */
    private Long lastRtcpAudioTime;
    /**
     * Starts at construction time, so the first key-frame request waits at least one
     * rtcpSendInterval.
     */
    private long lastKeyFrameRequestTime = System.currentTimeMillis();
    private Long lastRtcpVideoTime;
    /**
     * Milliseconds, because it is compared with currentTimeMillis differences. It throttles both
     * sender reports and PLI requests.
     */
    private Long rtcpSendInterval = Settings.TRANSCODER_AGENT_RTCP_SEND_INTERVAL.getValue();
    /**
     * Kept in a field so shutdown and the audio-only check in the constructor can remove exactly
     * this listener from the feeding session.
     */
    private SessionListener feedingListener;

    /**
     * Constructor
     *
     * @param filter filter for agent creation
     * @param listener listener for notifying result
     * @throws RuntimeException Something goes wrong
     * @throws StreamNotFoundException Feeding stream is not found
     */
    public TranscoderAgent(AgentFilter filter, AgentListener listener) throws Exception {
        // Steps run in order: type check, feeding-session lookup, SDP and listener setup, then the
        // video check. The cast passed to initSession depends on the instanceof check.
        super(filter, TranscoderAgentRegistry.getInstance());

        if (!(filter instanceof TranscoderAgentFilter)) {
            throw new RuntimeException("No encoder config in startup object in config '" + filter.getRemoteStreamName() + "' not found");
        }

        //find subscribe stream in list of available MediaSession
        feedingSession = SessionManager.getInstance().findPublishedByStreamName(filter.getRemoteStreamName());
        if (feedingSession == null) {
            throw new StreamNotFoundException("remoteStreamName " + "'" + filter.getRemoteStreamName() + "' not found");
        }

        codecContext = Codecs.create(null, true, CodecMode.STREAMING);
        initSession((TranscoderAgentFilter) filter, listener);

        // initSession has already attached feedingListener to the feeding session, so it is
        // detached here before the audio-only failure is thrown.
        if (!isVideoStream(feedingSession)) {
            feedingSession.getSessionEventListeners().remove(feedingListener);
            throw new TranscoderAgentInitException("Can't start transcoder for audio only stream");
        }

        this.role = AgentRole.SUBSCRIBER;
    }

    /**
     * Apply encoder config to the stream
     *
     * @throws TranscoderAgentInitException width is given without height
     */
    void applyEncoderConfig(TranscoderAgentFilter filter) throws TranscoderAgentInitException {
        // Bitrate sets both the target and the maximum, so createTranscoderSession later makes
        // both bitrate calls. Height is applied before width, and a width is accepted only when
        // the stream already has a nonzero height. For example, width 640 with no height on a
        // stream of height 0 throws, while height 480 with no width sets only the height.
        encoderConfig = filter.getEncoder();
        if (encoderConfig != null) {
            if (encoderConfig.getBitrate() != null && encoderConfig.getBitrate() > 0) {
                stream.setBitrate(encoderConfig.getBitrate());
                stream.setMaxBitrate(encoderConfig.getBitrate());
            }

            if (encoderConfig.getHeight() != null && encoderConfig.getHeight() > 0) {
                stream.setHeight(encoderConfig.getHeight());
            }

            if (encoderConfig.getWidth() != null && encoderConfig.getWidth() > 0) {
                if (stream.getHeight() != 0) {
                    stream.setWidth(encoderConfig.getWidth());
                } else {
                    throw new TranscoderAgentInitException("Height is not specified");
                }
            }
        } else {
            // The empty config keeps later reads such as getKeyFrameInterval in playVideo from
            // dereferencing null. A null key-frame interval there turns on periodic PLI requests.
            encoderConfig = new TranscoderEncoderConfig();
        }
    }

    /**
     * The sanitized copy of the feeding description becomes the new session's remote SDP, so the
     * local description is then built as an answer to the feeding stream's own media layout.
     */
    void configureSessions(MediaSession localSession, MediaSession remoteSession) throws ParseException, SdpException, MediaException, ProtocolException, IOException, PortAllocationException {
        localSession.setRemoteSDP(localSdp.toString(), false, false);
        // encoderConfig is never null after construction, so in practice this depends only on the
        // feeding video direction. Encoder settings are skipped when that direction is inactive.
        if (encoderConfig != null && !feedingSession.getVideoSession().getSdpState().equals(SdpDirection.inactive)) {
            applyEncoderSettings(localSession);
        }

        AnswerDescriptionConfig audioAnswerConfig;
        audioAnswerConfig = new AnswerDescriptionConfig(false, normalizeDirection(localSession.getAudioSession().getRemoteSdpState()));
        // Audio gets the feeding audio session as its source only when that session has a media
        // processor. Video gets its source whenever a remote session is given.
        if (remoteSession != null && remoteSession.getAudioSession().getMediaProcessor() != null) {
            audioAnswerConfig.setSourceSession(remoteSession.getAudioSession());
        }

        MediaDescriptionConfig videoAnswerConfig = new MediaDescriptionConfig(false, normalizeDirection(localSession.getVideoSession().getRemoteSdpState()));
        if (remoteSession != null) {
            videoAnswerConfig.setSourceSession(remoteSession.getVideoSession());
        }

        OfferDescriptionConfig offerConfig = new OfferDescriptionConfig(false, null);
        localSession.createLocalSdp(audioAnswerConfig, videoAnswerConfig, offerConfig);
    }


    /**
     * The license check comes first, so a failure throws before any session exists. init catches
     * the exception, shuts down and rethrows.
     */
    protected MediaSession createTranscoderSession() throws Exception {
        Server.licenseManager.check();

        Codecs codecs = Codecs.create(null, true, CodecMode.STREAMING);

        // Most transport and writer failures go to handleError, which marks the agent FAILED and
        // shuts it down. Missing RTP activity and session shutdown are ignored here.
        SessionListener mediaProviderListener = new SessionListener() {
            @Override
            public void onSessionCreationProblem(String reason) throws SoftphoneCallException {
                TranscoderAgent.this.handleError(new Exception("Failed by error"));
            }

            @Override
            public void onNoRtpActivity(String message) throws SoftphoneCallException {

            }

            @Override
            public void onProxyClosed() {
                // There is no throwable for a closed proxy, so handleError logs a null message and
                // a null cause.
                TranscoderAgent.this.handleError(null);
            }

            @Override
            public void onIceFailed(String message) {
                TranscoderAgent.this.handleError(new Exception("Failed by ICE error"));
            }

            @Override
            public void onDtlsAlert(short alertDescription, short alertLevel, String message, Throwable throwable) {
                TranscoderAgent.this.handleError(throwable);
            }

            @Override
            public void onWrongFingerprint(String remoteIp, String fingerprint) {
                TranscoderAgent.this.handleError(new Exception("Fingerprint error"));
            }

            @Override
            public void onVideoFormat(MediaSession session, VideoFormat vFmt) {
                // The stream size is updated only when both player dimensions are known, so a
                // half-known format never leaves width and height mismatched.
                if (vFmt.getPlayerWidth() != null && vFmt.getPlayerHeight() != null) {
                    TranscoderAgent.this.stream.setWidth(vFmt.getPlayerWidth());
                    TranscoderAgent.this.stream.setHeight(vFmt.getPlayerHeight());
                }
            }

            @Override
            public void onSessionEstablished(MediaSession session) {
                LOG.info("Session established");
                try {
                    // Establishment is where the transponder subscribes to the feeding client. A
                    // false return or a ProcessingException fails the whole agent.
                    if (feedingClient.addMediaSession(session)) {
                        LOG.info("Media session subscribed to feeding session");
                    } else {
                        LOG.warn("Failed to subscribe to session");
                        handleError(new Exception("Failed to subscribe to feeding session"));
                    }
                } catch (ProcessingException e) {
                    LOG.info("Transcoding required but disabled in settings", e.getMessage());
                    handleError(e);
                }
            }

            @Override
            public void onFFWriterError(Exception e, boolean bestEffort) {
                LOG.warn("FFWriter failed");
                TranscoderAgent.this.handleError(e);
            }

            @Override
            public void onSessionShutdown(MediaSession session) {

            }
        };

        // The agent itself is passed as the media client, and the session takes the stream's media
        // session id.
        MediaSession session = SessionFactory.createInitializedSession(
                stream.getMediaSessionId(), this,
                "WebRTC",
                false, false,
                null,
                codecs, null
        );

        session.setTransponder(true);

        session.setStream(stream);
        session.setRecord(false);

        // The session is owned by the feeding client's client id, not by this agent.
        session.setOwner(feedingClient.getWCSClient().getClient().getClientId());

        session.addSessionEventListener(mediaProviderListener);
        // The width and height may come from applyEncoderConfig or from the stream as it was set
        // up.
        session.setRequestedVideoResolution(stream.getWidth(), stream.getHeight());

        if (stream.getBitrate() > 0) {
            session.setRequestedVideoBitrate(stream.getBitrate(), false);
        }
        // When applyEncoderConfig set a bitrate of, say, 1000, both calls run: first
        // setRequestedVideoBitrate(1000, false), then this one with (min, 1000), because the
        // maximum was set to the same value.
        if (stream.getMinBitrate() > 0 || stream.getMaxBitrate() > 0) {
            session.setRequestedVideoBitrate(stream.getMinBitrate(), stream.getMaxBitrate(), false);
        }

        session.setRequestedVideoQuality(stream.getQuality());

        if (stream.getAudioBitrate() > 0) {
            session.setRequestedAudioBitrate(stream.getAudioBitrate().intValue());
        }

        // The SDP exchange happens last, after every requested video and audio parameter is on the
        // session.
        configureSessions(session, feedingSession);

        return session;
    }

    // One-way directions are answered as sendrecv
    protected SdpDirection normalizeDirection(SdpDirection initialSdpState) {
        if (initialSdpState != null) {
            if (initialSdpState == SdpDirection.recvonly) {
                return SdpDirection.sendrecv;
            } else if (initialSdpState == SdpDirection.sendonly) {
                return SdpDirection.sendrecv;
            }
        }
        // Null, sendrecv and inactive are returned unchanged.
        return initialSdpState;
    }

    /**
     * Performs no validation; the transition rules live in applyTransition.
     */
    void setState(AgentState newState) {
        state = newState;
        LOG.info("Agent " + getClientId() + " changed state to " + state);

    }

    @Override
    protected boolean doSessionRefresh() {
        return false;
    }

    @Override
    protected void shutdownInternal() {

    }

    /**
     * Reports the current time on each call, so the base class sees a keep-alive as just sent.
     */
    @Override
    protected long keepAliveSent() {
        return System.currentTimeMillis();
    }

    /**
     * No port is allocated for this agent; 0 is returned.
     */
    @Override
    protected int allocatePort() {
        return 0;
    }

    /**
     * Audio and video keep separate timers. The comparison is strict, so with an interval of 5000,
     * a call 3000 ms after the last report sends nothing and a call at 5001 ms sends one.
     */
    void sendRtcpAudio(long timecode, long streamInfo1, long streamInfo2) {
        long now = System.currentTimeMillis();
        if (lastRtcpAudioTime == null || now - lastRtcpAudioTime > rtcpSendInterval) {
            local.playRtcpAudio(
                    this,
                    localStream,
                    remoteRtcpAddress,
                    createSenderReport(timecode, streamInfo1, streamInfo2)
            );
            lastRtcpAudioTime = now;
        }
    }

    void sendRtcpVideo(long timecode, long streamInfo1, long streamInfo2) {
        long now = System.currentTimeMillis();
        if (lastRtcpVideoTime == null || now - lastRtcpVideoTime > rtcpSendInterval) {
            local.playRtcpVideo(
                    this,
                    localStream,
                    remoteRtcpAddress,
                    createSenderReport(timecode, streamInfo1, streamInfo2)
            );
            lastRtcpVideoTime = now;
        }
    }

    /**
     * The state is set to FAILED before shutdown, so the STOPPED transition inside shutdown sees
     * FAILED and skips a second disconnect.
     */
    public void handleError(Throwable t) {
        LOG.error(t != null ? t.getMessage() : null, t);
        // The agent fails, which tells the caller, and shuts down.
        try {
            applyTransition(AgentState.FAILED);
        } catch (AgentException e) {
            LOG.error("Failed ", e);
        }
        // Runs even when the FAILED transition throws, so the agent always stops.
        shutdown();
    }


    /**
     * Can run more than once, from handleError and from several feedingListener events. Each run
     * repeats stopInternal and removes the listener again. The transponder leaves the feeding
     * client before it is stopped.
     */
    @Override
    public void shutdown() {
        stopInternal();
        feedingSession.getSessionEventListeners().remove(feedingListener);
        if (transponderSession != null) {
            try {
                if (feedingClient != null) {
                    feedingClient.removeMediaSession(transponderSession);
                }
                transponderSession.stop();
            } catch (Exception e) {
                LOG.error("Exception while terminating media transponder", e);
            }
        }
    }

    /**
     * A null filter matches every agent, and a non-AgentFilter matches none. Each non-null field
     * must match: status case-insensitively against the state name, so "failed" matches FAILED;
     * the URI exactly against its ASCII form; and the remote and local stream names exactly.
     */
    @Override
    public boolean matchesByFilter(IAgentFilter filter) {
        if (filter == null) {
            return true;
        }
        if (!(filter instanceof AgentFilter)) {
            return false;
        }
        AgentFilter exampleFilter = (AgentFilter) filter;
        if ((exampleFilter.getStatus() != null && !exampleFilter.getStatus().equalsIgnoreCase(state.toString()))
            || (exampleFilter.getUri() != null && !exampleFilter.getUri().equals(this.uri.toASCIIString()))
            || (exampleFilter.getRemoteStreamName() != null && !exampleFilter.getRemoteStreamName().equals(feedingSession.getStream().getName()))
            || (exampleFilter.getLocalStreamName() != null && !exampleFilter.getLocalStreamName().equals(stream.getName()))) {
            return false;
        }
        return true;
    }

    @Override
    public boolean matchesByUri(String uri) {
        // Compared case-insensitively against the ASCII form of the agent's URI.
        return uri.equalsIgnoreCase(getUri().toASCIIString());
    }

    @Override
    public void stopInternal() {
        // Calls the base class's shutdown, not this class's override, so there is no recursion
        // back into shutdown.
        super.shutdown();
        MediaClient client = feedingSession.getMediaClient();
        LOG.info("Client subscribers count " + client.getSubscribersCount());
        LOG.info("{}", client.getWCSClient().getClientConfig());
        try {
            // After a FAILED transition this skips the disconnect but still sets the state to
            // STOPPED.
            applyTransition(AgentState.STOPPED);
        } catch (AgentException e) {
            LOG.error("Failed to shutdown ", e);
        }
    }

    /**
     * Commands are dispatched by name. Unknown commands, and stream statuses other than FAILED and
     * PUBLISHING, are ignored.
     */
    @Override
    public void call(String invokedMethod, Object... args) {
        LOG.debug("Received command " + invokedMethod);
        if (invokedMethod.equals("setRemoteSDP")) {
            // The SDP is read from the second argument and only logged.
            String sdp = args[1].toString();
            LOG.info("Sdp from media engine "+ sdp);
        } else if("notifyPublishError".equals(invokedMethod)) {
            try {
                applyTransition(AgentState.FAILED);
            } catch (AgentException e) {
                LOG.error("Failed ", e);
            }
        } else if("notifyStreamStatusEvent".equals(invokedMethod)) {
            // The stream is rebuilt from the first argument, which must be a TransferObject.
            Stream stream = AmfConverter.toStream((TransferObject)args[0]);

            if (StreamStatus.FAILED.equals(stream.getStatus())) {
                LOG.error("Stream local failed");

                try {
                    applyTransition(AgentState.FAILED);
                } catch (AgentException e) {
                    LOG.error("Failed ", e);
                }
                return;
            } else if (StreamStatus.PUBLISHING.equals(stream.getStatus())) {
                try {
                    // Entering PROCESSED_LOCAL announces the cloned stream as ready to play.
                    applyTransition(AgentState.PROCESSED_LOCAL);
                } catch (AgentException e) {
                    LOG.error("Failed ", e);
                }

                return;
            }
        }
    }

    /**
     * Binary commands are accepted and ignored.
     */
    @Override
    public void binaryCall(byte[] bytes) {

    }

    /**
     * The agent has no client address, page URL or internal URL, so these getters return null and
     * setPageUrl ignores its argument.
     */
    @Override
    public String getClientIp() {
        return null;
    }

    @Override
    public String getPageUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String url) {

    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void disconnect(int code, String reason) {

    }

    /**
     * Needs localStream, so it works only after the CONNECTED transition. The encoder config
     * object is passed as is.
     */
    public AgentFilter createFilter() {
        TranscoderAgentFilter filter = new TranscoderAgentFilter();
        filter.setLocalMediaSessionId(localStream.getMediaSessionId());
        filter.setRemoteStreamName(feedingSession.getStream().getName());
        filter.setLocalStreamName(localStream.getName());
        filter.setUri(uri.toASCIIString());
        filter.setStatus(state.toString());
        filter.setEncoder(encoderConfig);
        return filter;
    }

    @Override
    public AgentRole getRole() {
        return role;
    }

    @Override
    public AgentState getAgentState() {
        return state;
    }

    @Override
    public void play() {

    }

    @Override
    public void init(IStreamProfile session) throws AgentInitException {
        // The base class is initialized first. The transponder session is created only from NEW. A
        // failure there shuts the agent down and rethrows, and every exception leaves wrapped as
        // AgentInitException. start is still called when the state was not NEW.
        super.init(session);
        try {
            if (AgentState.NEW.equals(state)) {
                try {
                    LOG.info("Connect to " + uri.toASCIIString());
                    transponderSession = createTranscoderSession();
                    applyTransition(AgentState.CONNECTED);
                } catch (Exception e) {
                    shutdown();
                    throw e;
                }
            }
            start();
        } catch (Exception e) {
            throw new AgentInitException(e);
        }
    }

    /**
     * CONNECTED is allowed only from NEW: it registers a connection with the WebRTC provider and
     * callback class, then publishes a clone of stream as localStream. Both PROCESSED states
     * announce readiness. FAILED after STOPPED returns without changing the state. Otherwise
     * FAILED disconnects, removes the agent from storage and reports the failure. STOPPED
     * disconnects only when FAILED has not already done so. For example, handleError leads to
     * FAILED, with one disconnect, and then to STOPPED, with none.
     */
    private void applyTransition(AgentState newState) throws AgentException {
        switch (newState) {
            case CONNECTED: {
                if (AgentState.NEW.equals(state)) {
                    Connection connection = new Connection();
                    connection.setMediaProviders(Lists.newArrayList("WebRTC"));
                    connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
                    local.connection(this, connection);

                    localStream = stream.clone();
                    local.publishStream(this, localStream);
                } else {
                    throw new AgentException("Transition from " + state + " to " + AgentState.CONNECTED);
                }
                break;
            }
            case PROCESSED_LOCAL:
            case PROCESSED_REMOTE: {
                notifyReadyToPlay(localStream.getName());
                break;
            }
            case FAILED: {
                if (!state.equals(AgentState.STOPPED)) {
                    local.disconnect(this, "");
                    storage.removeAgent(this);
                    notifyPlayFailed("Stream failed");
                    break;
                }
                return;
            }
            case STOPPED: {
                if (!state.equals(AgentState.FAILED)) {
                    local.disconnect(this, "");
                }
                break;
            }
            default: {
                throw new AgentException("Failed to transition to state " + newState);
            }
        }
        // Reached for every accepted transition; the early return for FAILED after STOPPED never
        // gets here.
        setState(newState);
    }

    /**
     * Reads the hasVideo flag of the session's stream.
     */
    protected boolean isVideoStream(MediaSession session) {
        return session.getStream().isHasVideo();
    }

    private void initSession(TranscoderAgentFilter filter, AgentListener listener) throws TranscoderAgentInitException {
        // A copy of the feeding session's description is sanitized, so the original stays intact.
        try {
            localSdp = SdpFactory.getInstance().createSessionDescription(feedingSession.getLocalSessionDescription().toString());
        } catch (SdpException e) {
            throw new RuntimeException("Feeding media description is wrong", e);
        }

        // Throws before the feeding listener is attached, so a bad width leaves nothing registered
        // on the feeding session.
        applyEncoderConfig(filter);

        try {
            sanitizeSdp(localSdp);
        } catch (SdpException e) {
            throw new RuntimeException("Feeding media description is wrong", e);
        }

        // These stream fields are set before the CONNECTED transition clones the stream, so the
        // published clone carries the sanitized SDP and the feeding session's audio and video
        // flags.
        stream.setSdp(localSdp.toString());
        stream.setMediaProvider("WebRTC");
        stream.setMediaType("transcoder");
        stream.setHasAudio(feedingSession.hasAudio());
        stream.setHasVideo(feedingSession.hasVideo());
        stream.setPublished(true);

        if (feedingSession.getSecondaryMediaClient() != null) {
            feedingClient = feedingSession.getSecondaryMediaClient();
        } else {
            feedingClient = feedingSession.getMediaClient();
        }

        //Attach session listener
        feedingListener = new SessionListener() {
            @Override
            public void onSessionCreationProblem(String reason) {

            }

            @Override
            public void onNoRtpActivity(String message) {

            }

            @Override
            public void onProxyClosed() {
                shutdown();
            }

            @Override
            public void onIceFailed(String message) {
                shutdown();
            }

            @Override
            public void onDtlsAlert(short alertDescription, short alertLevel, String message, Throwable throwable) {
                shutdown();
            }

            @Override
            public void onWrongFingerprint(String remoteIp, String fingerprint) {
                shutdown();
            }

            @Override
            public void onVideoFormat(MediaSession session, VideoFormat vFmt) {

            }

            @Override
            public void onSessionEstablished(MediaSession session) {

            }

            @Override
            public void onFFWriterError(Exception e, boolean bestEffort) {
                shutdown();
            }

            @Override
            public void onSessionShutdown(MediaSession session) {
                shutdown();
            }
        };
        feedingSession.addSessionEventListener(feedingListener);

        addListener(listener);
        setName("TRANSCODER-AGENT-" + getClientId());
        // The cool-off value passed is the cool-off setting multiplied by the timeout, for example
        // 3 × 10 = 30 in the same unit as the timeout.
        configureActivity(
                Settings.TRANSCODER_AGENT_ACTIVITY_TIMER_TIMEOUT.getValue().intValue(),
                Settings.TRANSCODER_AGENT_ACTIVITY_TIMER_COOL_OFF_PERIOD.getValue().intValue()
                        * Settings.TRANSCODER_AGENT_ACTIVITY_TIMER_TIMEOUT.getValue().intValue()
        );
    }

    /**
     * The watermark is always copied, even when absent. The encoder priority is set only for FF,
     * OPENH264 or CUDA in any letter case, and other types leave it untouched. FPS and key-frame
     * interval apply only when positive, and the interval is used as the GOP size.
     */
    private void applyEncoderSettings(MediaSession localSession) {
        RtpVideoConfig config = localSession.getVideoSession().getRtpVideoStreamer().getVideoConfig();
        config.setWatermark(encoderConfig.getWatermark());
        if ("FF".equalsIgnoreCase(encoderConfig.getType()) || "OPENH264".equalsIgnoreCase(encoderConfig.getType())
                || "CUDA".equalsIgnoreCase(encoderConfig.getType())) {
            LOG.info("Set encoder priority "+encoderConfig.getType());
            config.setEncoderPriority(encoderConfig.getType());
        }
        if (encoderConfig.getFps() != null && encoderConfig.getFps() > 0) {
            config.setFps(encoderConfig.getFps());
        }
        if (encoderConfig.getKeyFrameInterval() != null && encoderConfig.getKeyFrameInterval() > 0) {
            config.setGopSize(encoderConfig.getKeyFrameInterval());
        }
        // The encoder's size is the size of the transcoded stream: the frames are scaled to it.
        if (stream.getWidth() > 0 && stream.getHeight() > 0) {
            config.setVideoResolution(new VideoResolution(stream.getWidth(), stream.getHeight()));
            config.setResample(true);
        }
    }

    /**
     * The listed attributes are removed at session level and in each media section. Each section's
     * port is set to 0 and its connection address to 0.0.0.0. Because rtpmap and fmtp are removed,
     * the only format lines left are those rewriteMediaFormats writes.
     */
    void sanitizeSdp(SessionDescription sdp) throws SdpException {
        List<String> attributesToRemove = com.google.common.collect.Lists.newArrayList(
                "ice-ufrag", "ice-pwd", "ice-options", "fingerprint", "ssrc", "rtpmap", "fmtp"
        );
        Iterator sessionAttrIterator = sdp.getAttributes(true).iterator();
        while (sessionAttrIterator.hasNext()) {
            AttributeField currAttr = (AttributeField) sessionAttrIterator.next();
            if (attributesToRemove.contains(currAttr.getName())) {
                sessionAttrIterator.remove();
            }
        }
        Vector mediaDescriptions = sdp.getMediaDescriptions(false);
        for (MediaDescription md : (Vector<MediaDescription>) mediaDescriptions) {
            md.getMedia().setMediaPort(0);
            md.getConnection().setAddress("0.0.0.0");
            Iterator mediaAttrIterator = md.getAttributes(true).iterator();
            while (mediaAttrIterator.hasNext()) {
                AttributeField currAttr = (AttributeField) mediaAttrIterator.next();
                if (attributesToRemove.contains(currAttr.getName())) {
                   mediaAttrIterator.remove();
                }
            }

            rewriteMediaFormats(md);
        }
    }

    /**
     * Any media type other than "audio" takes the feeding video session's current codec. The
     * format list is replaced in place by one payload type, so a section listing 96 97 98 becomes
     * just the codec's type, and a matching rtpmap is then written into its attributes.
     */
    protected void rewriteMediaFormats(MediaDescription mediaDescription) throws SdpException {
        Codec codec;
        if ("audio".equalsIgnoreCase(mediaDescription.getMedia().getMediaType())) {
            codec = feedingSession.getAudioSession().getAudioCodec();
        } else {
            codec = feedingSession.getVideoSession().getCurrentCodec();
        }
        Vector mediaFormats = mediaDescription.getMedia().getMediaFormats(false);
        mediaFormats.clear();
        mediaFormats.add(String.valueOf(codec.getPt()));
        BaseSdpBuilder.writeRtpMap(codec, mediaDescription.getAttributes(false));
    }

    @Override
    public WCSClient getWCSClient() {
        return feedingClient.getWCSClient();
    }

    @Override
    public MediaConfig getMediaConfig() {
        return feedingClient.getMediaConfig();
    }

    @Override
    public void callbackHold(String callId, Boolean onHold) {

    }

    @Override
    public void notifyAudioCodec(String callId, String codecName) {

    }

    @Override
    public void notifyVideoFormat(VideoFormat vFmt, String callId) {

    }

    @Override
    public void notifyRecordComplete(RecordReport reportObject) {

    }

    @Override
    public boolean playAudio(String callId, Codec codec, byte[] data, long timecode, long streamInfo) {
        // streamInfo is passed as the second report value and 0 as the third.
        sendRtcpAudio(timecode, streamInfo, 0);
        AudioDataChunk chunk = new AudioDataChunk(codec, data, timecode, streamInfo);
        RtpPacket packet = chunk.toPacket();
        // The int counter is masked, so the sequence number wraps from 65535 to 0. The wrap stays
        // continuous even when the int itself overflows, since MIN_VALUE & 0xFFFF is 0.
        packet.setSequenceNumber((sequenceNumber++) & 0xFFFF);
        packet.setTimestamp(timecode);
        local.playAudioRtpPacket(this, localStream, remoteRtcpAddress, packet);
        // Always reports success.
        return true;
    }

    @Override
    public void lostAudioPacket(int packetNum) {

    }

    /**
     * Only the depacketizer overload forwards video; this overload and the next throw.
     */
    @Override
    public void playVideo(String callId, Codec codec, byte[] data, boolean frameStart, long timecode, Integer orientation, long streamInfo) {
        throw new NotImplementedException("playVideo(String callId, ICodec codec, byte[] data, boolean marker, long timecode, Integer sequenceNumber, long syncTime)");
    }

    @Override
    public void playVideo(String callId, RtpPacket packet, IVideoStreamProfile p) {
        throw new NotImplementedException("playVideo(String callId, DataPacket packet)");
    }

    @Override
    public void playVideo(AbstractDepacketizer depacketizer) {
        // The depacketizer's sequence number is passed as the second report value.
        sendRtcpVideo(depacketizer.getTimestamp(), depacketizer.getSeqNumber(), 0);
        long now = System.currentTimeMillis();
        // Periodic PLI key-frame requests go to the feeding session only when no key-frame
        // interval is configured. They share rtcpSendInterval as their minimum gap.
        if (encoderConfig.getKeyFrameInterval() == null
                && (now - lastKeyFrameRequestTime > rtcpSendInterval)) {
            feedingSession.getVideoSession().sendRTCPVideoFeedback(
                    RtcpFeedbackType.PLI,
                    null
            );
            lastKeyFrameRequestTime = now;
        }
        for (RtpPacket rtpPacket : depacketizer.getPackets()) {
            // Every forwarded video packet is given the feeding session's current codec payload
            // type. This matches the single format written into the SDP by rewriteMediaFormats.
            // A copy is forwarded: the group hands the same packets to every transcoder in it.
            rtpPacket = rtpPacket.clone();
            rtpPacket.setPayloadType(feedingSession.getVideoSession().getCurrentCodec().getPt());
            local.playVideoRtpPacket(this, localStream, remoteRtcpAddress, rtpPacket);
        }
    }

    @Override
    public void notifyControlPacket(RtcpPacket chunk) {

    }

    @Override
    public void notifyAudioTime(TimePair timePair) {

    }

    @Override
    public void notifyVideoTime(TimePair timePair) {

    }

    @Override
    public void onVideoOrientation(String callId, int orientation) {

    }

    /**
     * This agent takes no media sessions of its own: it rejects every added session, ignores
     * removals and reports itself as not in use.
     */
    @Override
    public boolean addMediaSession(MediaSession session) {
        return false;
    }

    @Override
    public void removeMediaSession(MediaSession session) {

    }

    @Override
    public void setH264CodecExtraData(byte[] config, RtpVideoConfig videoConfig) {

    }

    @Override
    public boolean isUsed() {
        return false;
    }

    @Override
    public void setMediaSession(MediaSession mediaSession) {

    }

}
