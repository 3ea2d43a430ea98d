/*
 * Combines one audio session and one numbered video session per stream profile into a single media
 * session that is set up through an SDP offer/answer exchange. preInitializeComposite allocates a
 * port for each sub-session and moves the state from NEW to PRE_INITIALIZED. createLocalSdp builds
 * the local SDP from those sessions, and setRemoteSDP parses the peer's SDP and hands each audio
 * or video section to its matching session. Each of these steps calls
 * startConnectivityEstablishment, which on every second call either initializes the session
 * directly or, when an ICE agent exists, starts ICE; the nested IceStateListener then calls
 * initSession once ICE reaches COMPLETED. Static counters, the port allocator and the RTP-activity
 * settings parsed in the static initializer are shared by all instances.
 */
package com.norvanix.media.session;

import com.norvanix.media.session.MsrpChannel;
import msrp.MsrpSession;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.ice.IceAgent;
import com.norvanix.ice.StunSocketClosedException;
import com.norvanix.media.MediaPortManagerProvider;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.stats.AvSyncMonitor;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.session2.OfferDescriptionConfig;
import com.norvanix.media.output.avcc.CustomAvccRelay;
import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.CommonFileRecorderThread;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.sdp.SdpMediaProcessor;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.listeners.SessionListenerAdapter;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.RtpInBuffer;
import com.norvanix.media.utils.pacing.AvPacer;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.CallbackHandler;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.server.Server;
import com.norvanix.server.client.handler.wcs4.sip_as_rtmp.RtmpCalls;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.VideoRateStat;
import com.norvanix.server.commons.rmi.operations.exception.DebugException;
import com.norvanix.server.commons.rmi.operations.exception.StreamAlreadyInjectedException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.util.HexUtils;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.error.ProtocolException;
import com.google.common.base.Strings;

import gov.nist.javax.sdp.fields.AttributeField;
import gov.nist.javax.sdp.fields.BandwidthField;
import gov.nist.javax.sdp.parser.SDPAnnounceParser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;
import javax.sdp.SessionName;
import javax.sdp.Time;

import org.ice4j.Transport;
import org.ice4j.ice.Agent;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.NominationStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeMediaSession implements MediaSession {
    /**
     * The same name is used for the class-wide logger and for the per-client logger fetched from
     * the WCS client in preInitializeComposite, so both kinds of log line share one category.
     */
    private static final String LOGGER_NAME = "_com.norvanix.media.CompositeMediaSession";
    protected static final Logger classLogger = LoggerFactory.getLogger(LOGGER_NAME);
    /**
     * The settings hold seconds and are multiplied by 1000 to give milliseconds; for example, a
     * setting of 5 becomes 5000.
     */
    private final int inboundVideoRateStatInterval = Settings.INBOUND_VIDEO_RATE_STAT_SEND_INTERVAL.getValue().intValue() * 1000;
    private final int outboundVideoRateStatInterval = Settings.OUTBOUND_VIDEO_RATE_STAT_SEND_INTERVAL.getValue().intValue() * 1000;
    /**
     * Holds milliseconds, filled once by the static initializer from RTP_ACTIVITY_DETECTING, with
     * 60000 as the fallback.
     */
    private static long rtpActivityTimeout;
    private static boolean audioRtpActivityEnabled;
    private static boolean videoRtpActivityEnabled;

    /**
     * These counters are static, so they count across every session in the process;
     * shutdownSession decrements the relay and recorder counters when it stops the matching
     * component.
     */
    private static AtomicInteger tcpRelaySessionCount = new AtomicInteger();
    private static AtomicInteger avccRelaySessionCount = new AtomicInteger();
    private static AtomicInteger hlsSessionCount = new AtomicInteger();
    private static AtomicInteger recorderCount = new AtomicInteger();

    /**
     * Shared allocator behind allocatePort and releasePort; every port taken for an audio or video
     * session must be returned here.
     */
    private static com.norvanix.server.port.PortAllocator portPool;
    /**
     * Built from the incoming video statistics of the first video session, so it stays null when
     * the profile list is empty.
     */
    private com.norvanix.media.ice.stats.QualityEstimator bitrateStatistics;
    private boolean clientLogForceDebug = Settings.CLIENT_LOG_FORCE_DEBUG.getValue();
    /**
     * The setting is in seconds; relaxLoggerIfNeeded compares this millisecond value with the time
     * elapsed since the client authenticated.
     */
    private int clientLogForceDebugTimeout = Settings.CLIENT_LOG_FORCE_DEBUG_TIMEOUT.getValue() * 1000;
    /**
     * Guards fileRecorder, so create, get and re-init see one recorder at a time.
     */
    private final Object fileRecorderLock = new Object();
    /**
     * Guards hlsOutputWriters between replacement in setHlsOutputWriters and the lookups.
     */
    private final Object hlsWritersLock = new Object();

    public static int getTcpRelaySessionCount() {
        return tcpRelaySessionCount.get();
    }

    public static int getHlsSessionCount() {
        return hlsSessionCount.get();
    }

    public static int getRecorderCount() {
        return recorderCount.get();
    }

    static {
        // The setting is read as "enabled,timeoutSeconds". Traces: "true,30" gives enabled with
        // 30000 ms; "true,abc" gives enabled with 60000 ms; "false" or "true,30,x" uses only the
        // first field, with 60000 ms; null enables audio detection with 60000 ms.
        portPool = MediaPortManagerProvider.getManager();
        final String value = Settings.RTP_ACTIVITY_DETECTING.getValue();
        if (value == null) {
            audioRtpActivityEnabled = true;
            rtpActivityTimeout = 60 * 1000;
        } else {
            String[] params = value.split(",");
            if (params.length == 2) {
                audioRtpActivityEnabled = Boolean.parseBoolean(params[0]);
                try {
                    rtpActivityTimeout = Long.parseLong(params[1]) * 1000L;
                } catch (NumberFormatException ignore) {
                    rtpActivityTimeout = 60000L;
                }
            } else if (params.length > 0){
                audioRtpActivityEnabled = Boolean.parseBoolean(params[0]);
                rtpActivityTimeout = 60000L;
            } else {
                audioRtpActivityEnabled = true;
                rtpActivityTimeout = 60000L;
            }
        }

        // Video activity detection depends on audio detection: it is switched on only when audio
        // detection is enabled and RTP_ACTIVITY_VIDEO is also true; otherwise it keeps the static
        // default of false.
        final boolean rtpActivityDetectingForVideo = Settings.RTP_ACTIVITY_VIDEO.getValue();
        if (audioRtpActivityEnabled && rtpActivityDetectingForVideo) {
            videoRtpActivityEnabled = true;
        }
    }

    /**
     * Throws PortAllocationException when the pool cannot supply a port; the caller owns the port
     * until it passes it to releasePort.
     */
    public static int allocatePort() throws com.norvanix.server.port.PortAllocationException {
        return portPool.allocate();
    }

    public static void releasePort(final int port) {
        portPool.release(port);
    }

    @Override
    public Agent getAgent() {
        return iceAgent;
    }

    @Override
    public String getId() {
        return sessionId;
    }

    /**
     * Only the id is stored here; ports, sub-sessions, logger and ICE agent are created later in
     * preInitializeComposite, which must run before almost any other method.
     */
    protected CompositeMediaSession(final String sessionId) {
        this.sessionId = sessionId;
    }

    protected com.norvanix.media.codec.Codecs codecs;
    protected String sessionId;
    protected AudioSession audioSession;
    /**
     * Keyed by the 1-based id that preInitializeComposite assigns in profile-list order; the same
     * id names the ICE stream "video"+id and is how each remote SDP video section finds its
     * session.
     */
    protected HashMap<Integer, VideoSession> videoSessions = new HashMap<Integer, VideoSession>();
    protected RtpInBuffer rtpInBuffer;
    protected com.norvanix.relay.tcp.TcpRelaySession tcpRelaySession;
    protected CustomAvccRelay avccRelay;
    protected String remoteHostAddress;
    /**
     * Starts true and is overwritten by both createLocalSdp and setRemoteSDP; it decides which
     * side checks codecs and which role streamers start in.
     */
    protected boolean controlling = true;
    protected MediaClient mediaClient;
    protected StreamingMediaClient secondaryMediaClient;
    /**
     * initialized and terminated are volatile because the ICE state listener and timeout threads
     * read them as well as the signalling thread.
     */
    protected volatile boolean initialized = false;
    protected boolean held = false;
    protected volatile boolean terminated = false;
    protected SessionDescription sessionDescription;
    protected SessionDescription localSessionDescription;
    /**
     * Holds the raw remote SDP text only until logRemoteSdp has printed it at debug level.
     */
    private String remoteSdp;
    protected MsrpSession msrpSession;
    protected MsrpChannel msrpChannel;
    /**
     * A copy-on-write list lets listeners be added, for example by injectStreamByName, while a
     * notification loop is iterating over it.
     */
    protected List<SessionListener> sessionEventListeners = new CopyOnWriteArrayList<>();
    protected Agent iceAgent;
    /**
     * Incremented by each SDP step; its parity decides when the exchange is complete.
     */
    protected int connectivityCounter = 0;
    protected volatile boolean inProgress = false;
    protected com.norvanix.media.sync.SessionSynchronizer synchronization;
    /**
     * In this class the state goes from NEW to PRE_INITIALIZED, and preInitializeComposite refuses
     * to run in any other state.
     */
    protected volatile SessionState state = SessionState.NEW;
    /**
     * Session-level SDP attributes from the last remote SDP; a repeated attribute name keeps the
     * value that was seen last.
     */
    Map<String, String> sessionAttributes = new HashMap<>();
    protected Logger logger;

    private com.norvanix.media.rtp.recorder.RecordNameProvider recordable;
    private com.norvanix.sip.call.SipCallImpl sipCall;
    private Stream stream;
    private String sipMediaStreamName;
    private String injectedStreamName;
    /**
     * Compared by sendVideoRateStat and by the PlayerType checks for MSE, RTSP and Flash
     * behaviour.
     */
    private String mediaProvider = "WebRTC";
    private String owner;
    private String rtmpUrl;
    private String rtmpStream;
    private boolean hls;
    private boolean transponder;
    private boolean sipCallFlag;
    /**
     * The three times are epoch milliseconds; timeStarted and timeEnded remain 0 until initSession
     * and shutdownSession set them.
     */
    private long timeStarted = 0;
    private final long timeCreated = System.currentTimeMillis();
    private long timeEnded = 0;
    private com.norvanix.media.transponder.Lifecycle lifecycle;
    private boolean record;
    /**
     * The start of the current statistics window and the first check time; both are seeded lazily
     * by sendVideoRateStat when they are 0.
     */
    private long rateWindowStart;
    private long rateCheckTime;
    private long lastVideoBitrate = 0;
    /**
     * Counts audio and video sessions whose SDP direction is not inactive; it is filled only in
     * the ICE branch of initSession.
     */
    private int activeMediaComponents = 0;

    private AvSyncMonitor mediaTracksBackup;
    private AvSyncMonitor mediaTracks;
    private com.norvanix.media.vod.audio.VodAudioStreamer soundInjector;
    private FileRecorder fileRecorder;
    private Map<IVideoStreamProfile, IFFHLSOutputWriter> hlsOutputWriters;
    private MetricRecorder metricRecorder;
    private int counter = 0;

    @Override
    public void preInitialize(MediaClient mediaClient, String name, boolean controlling, boolean useAvGenerator,
                              SipUserAgent sipUserAgent, com.norvanix.media.codec.Codecs codecs,
                              com.norvanix.media.rtp.recorder.RecordNameProvider recordable, boolean hls,
                              boolean transponder, boolean rtc, List<VideoStreamProfile> profiles) throws Exception {
        // The composite needs the profile list because each profile becomes its own video session.
        if (profiles == null) {
            throw new Exception("Composite media session needs profile list to initialize");
        }
        preInitializeComposite(mediaClient, codecs, profiles, rtc);
    }

    @Override
    public void preInitializeComposite(MediaClient mediaClient, com.norvanix.media.codec.Codecs codecs,
                                       List<VideoStreamProfile> profiles, boolean rtc) throws Exception {
        // Only a NEW session may be pre-initialized, so a second call throws instead of allocating
        // another set of ports.
        if (!state.equals(SessionState.NEW)) {
            throw new IllegalSessionStateException("Failed to pre initialize session with state " + state);
        }
        // Declared outside the try so the catch block can tell whether the audio port was already
        // taken and must be released.
        int audioPort = 0;
        try {
            // The license check runs before any port is allocated, so a license failure leaves
            // nothing to release.
            Server.licenseManager.check();
            sessionId = sessionId;
            this.mediaClient = mediaClient;
            logger = this.mediaClient.getWCSClient().getLogger(LOGGER_NAME);
            audioPort = allocatePort();
            audioSession = new AudioSession(this, audioPort, true, true, codecs);
            // The id is incremented before use, so profiles receive ids 1, 2, 3 and so on; for
            // example, two profiles give video sessions 1 and 2, each on its own allocated port.
            int uniqueId = 0;
            for (VideoStreamProfile profile : profiles) {
                uniqueId++;
                classLogger.warn("ADD VS " + profile + " MC " + mediaClient);
                VideoSession videoSession = new VideoSession(this, allocatePort(), true, true, codecs, uniqueId);
                videoSession.setProfile(profile);
                videoSessions.put(uniqueId, videoSession);
            }
            // The quality estimator follows the first video session returned by map iteration;
            // with no profiles it is not created.
            if (!videoSessions.isEmpty()) {
                bitrateStatistics = new com.norvanix.media.ice.stats.QualityEstimator(
                        videoSessions.values().iterator().next().getIncomingVideoStatistics());
            }
            metricRecorder = new MetricRecorder(this);
            synchronization = new com.norvanix.media.sync.SessionSynchronizer(mediaClient, null);
            this.codecs = codecs;
            assert codecs != null;
            // An ICE agent is created only for RTC sessions; isRtc and every later ICE branch test
            // whether iceAgent is present.
            if (rtc) {
                createIceAgent();
            }
        } catch (Throwable e) {
            classLogger.error("Failed to construct media session " + sessionId + " with error ", e);
            if (e.getCause() != null) {
                classLogger.error("Cause", e.getCause());
            }
            if (audioPort > 0) {
                releasePort(audioPort);
            }
            videoSessions.values().forEach(videoSession -> releasePort(videoSession.getLocalPort()));
            throw e;
        }
        // The state changes only after every sub-session, the metric recorder and the synchronizer
        // were created without error.
        state = SessionState.PRE_INITIALIZED;
    }

    /**
     * Creates the primary and backup sync monitors for this session id; until mediaTracks is set,
     * getSynchronizationDeviation returns 0 and hasAudio and hasVideo return false.
     */
    private void initMediaTracks() {
        mediaTracks = new AvSyncMonitor(getId(), logger);
        mediaTracksBackup = new AvSyncMonitor(getId(), logger);
    }

    /**
     * The text is printed and dropped only when debug is enabled; when debug is off, the last
     * remote SDP stays in the field.
     */
    private void logRemoteSdp() {
        if (remoteSdp != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("setRemoteSdp: " + remoteSdp);
                remoteSdp = null;
            }
        }
    }

    @Override
    public int getSynchronizationDeviation() {
        if (mediaTracks != null) {
            return mediaTracks.getDrift();
        }
        return 0;
    }

    @Override
    public AvPacer<RtpPacket, AbstractDepacketizer> getOutputPacer() {
        return null;
    }

    /**
     * These per-chunk hooks do nothing in the composite session; incoming media reaches the client
     * through routeIncomingAudio and routeIncomingVideo.
     */
    @Override
    public void onIncomingAudio(AudioDataChunk chunk) {
    }

    @Override
    public void onOutgoingAudio(AudioDataChunk chunk) {
    }

    @Override
    public void onIncomingVideo(AbstractDepacketizer vc) {
    }

    @Override
    public void onOutgoingVideo(AbstractDepacketizer vc) {
    }

    /**
     * Reports only for the WebRTC provider. The first call seeds the window start with the current
     * time. A report is sent once more than statInterval ms have passed since the window start,
     * and the window then moves forward by exactly one interval rather than to now. Example: with
     * interval 5000 and start 1000, a call at 6500 reports, because 1500 is greater than 1000, and
     * the start becomes 6000. A non-positive interval sends nothing.
     */
    private void sendVideoRateStat(PacketDirection packetDirection, int statInterval) {
        if (!mediaProvider.equals("WebRTC")) return;
        long timeNow = System.currentTimeMillis();
        if (rateWindowStart == 0) {
            rateWindowStart = timeNow;
        }
        if (rateCheckTime == 0) {
            rateCheckTime = timeNow;
        }
        if (statInterval > 0 && timeNow - statInterval > rateWindowStart) {
            long videoBitrate = measureBitrate(packetDirection);
            rateWindowStart = rateWindowStart + statInterval;
            VideoRateStat videoRate = new VideoRateStat(sessionId, (int) (videoBitrate - lastVideoBitrate));
            CallbackHandler callbackHandler = mediaClient.getWCSClient().getCallbackHandler();
            // The direction picks which callback receives the same VideoRateStat payload.
            if (packetDirection.equals(PacketDirection.OUTBOUND)) {
                callbackHandler.notifyOutboundVideoRate(videoRate);
            } else {
                callbackHandler.notifyInboundVideoRate(videoRate);
            }
            logger.debug("Send " + packetDirection + " bitrate " + lastVideoBitrate);
            lastVideoBitrate = videoBitrate;
        }

    }


    @Override
    public void receivedSendBitrateStat(int outboundVideoBps) {
        bitrateStatistics.update(outboundVideoBps);

    }

    private long measureBitrate(PacketDirection packetDirection) {
        long videoBitrate = 0;
        return videoBitrate;
    }

    @Override
    public com.norvanix.media.ice.stats.StreamInfo getStreamQualityInfo() {
        return null;
    }

    @Override
    public boolean isHls() {
        return hls;
    }

    @Override
    public void setHls(boolean hls) {
        this.hls = hls;
    }

    @Override
    public boolean isTransponder() {
        return transponder;
    }

    @Override
    public void setTransponder(boolean transponder) {
        this.transponder = transponder;
    }

    @Override
    public com.norvanix.media.codec.Codecs getCodecs() {
        return codecs;
    }

    /**
     * Builds the session-level lines first: version 0, an origin whose session version is the
     * current time in milliseconds, optional bandwidth lines, USER_AGENT as the session name, a
     * connection line, and one time entry. It then appends one audio section and one section per
     * video session and runs initSessionsAndPlayers, which counts as one SDP step. answerConfigA
     * must be non-null because it is read for logging and for the controlling role; answerConfigV
     * may be null.
     */
    @Override
    /**
     * Used in initiator(UAC) role
     */
    public SessionDescription createLocalSdp(AnswerDescriptionConfig answerConfigA,
                                             MediaDescriptionConfig answerConfigV,
                                             OfferDescriptionConfig offerConfig)
            throws ProtocolException, IOException, com.norvanix.server.port.PortAllocationException {
        if (logger.isDebugEnabled()) {
            logger.debug("createLocalSDP sdpStateA: " + answerConfigA.getSdpState() + " sdpStateV: " +
                    (answerConfigV != null ? answerConfigV.getSdpState() : "no video") + " isControlling:" + answerConfigA.isControlling());
        }
        SessionDescription result;
        // The role must be set before the audio section is built, because addAudioMediaDescription
        // checks codecs only when this side is not controlling.
        controlling = answerConfigA.isControlling();
        try {
            SessionDescription sessionDescription = SdpFactory.getInstance().createSessionDescription();

            sessionDescription.setVersion(SdpFactory.getInstance().createVersion(0));
            sessionDescription.setOrigin(SdpFactory.getInstance()
                    .createOrigin("ExampleServer", 0, new Date().getTime(), "IN", "IP4", SoftphoneFactory.getExternalInetAddress().getHostAddress()));
            addBandwidthFields(sessionDescription);
            SessionName sn = SdpFactory.getInstance().createSessionName(Settings.USER_AGENT.getValue());
            sessionDescription.setSessionName(sn);

            Connection c = SdpFactory.getInstance()
                    .createConnection(SoftphoneFactory.getExternalInetAddress().getHostAddress());
            sessionDescription.setConnection(c);

            Time t = SdpFactory.getInstance().createTime();
            Vector times = new Vector();
            times.add(t);
            sessionDescription.setTimeDescriptions(times);

            // Any failure while building the session-level lines is rethrown as ProtocolException,
            // before any media section is added.
            result = sessionDescription;
        } catch (Exception e) {
            throw new ProtocolException("Can not create localSdp", e);
        }

        // This vector stays empty, so the local SDP carries no session-level attributes.
        Vector attributes = new Vector();

        Vector mediaDescriptions = new Vector();

        if (logger.isDebugEnabled()) logger.debug("createLocalSdp audioSession: " + audioSession + " videoComponents size:" + videoSessions.size() + " id:" + sessionId);

        // Audio is added before video, which fixes the order of the m-lines in the result.
        addAudioMediaDescription(mediaDescriptions, result.getConnection(), answerConfigA);
        addVideoMediaDescriptions(mediaDescriptions, result.getConnection(), answerConfigV);

        try {
            result.setAttributes(attributes);
            result.setMediaDescriptions(mediaDescriptions);
        } catch (Exception e) {
            throw new ProtocolException("Can not set mediaDescriptions", e);
        }
        // Without ICE this starts the players at once; in both cases it advances the counter that
        // triggers onSecondSdpReceived.
        initSessionsAndPlayers();
        if (logger.isDebugEnabled()) logger.debug("localSdp:\n" + result);
        // Kept so getLocalSessionDescription can return the last SDP this side produced.
        localSessionDescription = result;
        return result;
    }

    /**
     * Adds bandwidth lines only when the setting is positive and a stream is set and published. AS
     * is in kbps by integer division and TIAS is in bps; for example, 2500000 bps gives AS 2500
     * and TIAS 2500000, while 999 bps would give AS 0.
     */
    private void addBandwidthFields(SessionDescription sessionDescription) throws SdpException {
        if(Settings.WEBRTC_SDP_BANDWIDTH_BPS.getValue() > 0 && stream != null && stream.isPublished()){
            Vector<BandwidthField> bandwidthFields = new Vector();
            BandwidthField asBandwidthField = new BandwidthField();
            asBandwidthField.setBwtype("AS");
            asBandwidthField.setBandwidth(Settings.WEBRTC_SDP_BANDWIDTH_BPS.getValue() / 1000); //bps to kbps
            BandwidthField tiasBandwidthField = new BandwidthField();
            tiasBandwidthField.setBwtype("TIAS");
            tiasBandwidthField.setBandwidth(Settings.WEBRTC_SDP_BANDWIDTH_BPS.getValue().intValue());
            bandwidthFields.add(asBandwidthField);
            bandwidthFields.add(tiasBandwidthField);
            sessionDescription.setBandwidths(bandwidthFields);
        }
    }

    /**
     * A missing audio session or a null section adds nothing. When answering, the audio session
     * checks codecs against the section it just built, and any failure is wrapped as
     * ProtocolException.
     */
    private void addAudioMediaDescription(Vector<MediaDescription> mediaDescriptions,
                                          Connection globalConnection,
                                          AnswerDescriptionConfig answerConfig) throws ProtocolException {
        if (audioSession != null) {
            try {
                MediaDescription md = audioSession.getMediaDescription(globalConnection, answerConfig);
                if (md != null) {
                    if (!controlling) {
                        audioSession.checkCodecs(md, answerConfig.getSession() != null);
                    }
                    mediaDescriptions.add(md);
                }
            } catch (Exception e) {
                throw new ProtocolException("Can not get audio SDP", e);
            }
        }
    }

    /**
     * Every video session builds its section from the same config, which may be null; sessions
     * that return null add no m-line, and map iteration order sets the order of the video m-lines.
     */
    private void addVideoMediaDescriptions(Vector<MediaDescription> mediaDescriptions,
                                           Connection globalConnection,
                                           MediaDescriptionConfig answerConfig) throws IOException {
        for (com.norvanix.media.session.VideoSession videoSession : videoSessions.values()) {
            MediaDescription md = videoSession.getMediaDescription(globalConnection, answerConfig);
            if (md != null) {
                mediaDescriptions.add(md);
            }
        }
    }

    @Override
    public SessionDescription getLocalSessionDescription() {
        return localSessionDescription;
    }

    @Override
    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }

    @Override
    public boolean isWCSCall() {
        String sessionName = Settings.USER_AGENT.getValue();
        if (sessionDescription != null) {
            try {
                return sessionName != null && sessionName.equals(sessionDescription.getSessionName().getValue());
            } catch (SdpParseException ignore) {
                logger.warn("isWCSCall Can't parse sdp user_agent!");
                return false;
            }
        } else {
            logger.warn("isWCSCall Session description is unavailable!");
        }
        return false;
    }

    @Override
    public boolean useAVGenerator() {
        if (!isSipCall()) {
            return false;
        }
        String uaListWithGenerator = getGenerateAvForUa();
        if ("all".equals(uaListWithGenerator)) {
            return true;
        }
        if (sessionDescription != null && sessionDescription.getSessionName() != null) {
            try {
                String sessionName = sessionDescription.getSessionName().getValue();
                for (String userAgent : getGenerateAvForUaList()) {
                    if (sessionName.contains(userAgent)) {
                        return true;
                    }
                }
            } catch (SdpParseException ignore) {
                logger.warn("isWCSCall Can't parse sdp user_agent!");
            }
        } else {
            logger.warn("useAVGenerator Session description is unavailable!");
        }
        return false;
    }

    /**
     * A null or empty setting gives an empty list, so no user agent matches.
     */
    private List<String> getGenerateAvForUaList() {
        String uaListWithGenerator = getGenerateAvForUa();
        List<String> list = new ArrayList<>();
        try {
            if (!Strings.isNullOrEmpty(uaListWithGenerator)) {
                list = Arrays.asList(uaListWithGenerator.split(","));
            }
        } catch (Exception e) {
            logger.error("Can't parse generate_av_for_ua string: " + uaListWithGenerator);
        }
        return list;
    }

    private String getGenerateAvForUa() {
        return Settings.GENERATE_AV_FOR_UA.getValue();
    }

    /**
     * Used in recipient/responder (UAS) role
     *
     * @return remote codecs
     */
    @Override
    public synchronized List<com.norvanix.media.codec.Codec> setRemoteSDP(String sessionDescription, boolean isControlling, boolean isReInvite)
            throws ParseException, SdpException, com.norvanix.media.error2.MediaException, IOException, com.norvanix.server.port.PortAllocationException {
        // Parses the peer's SDP, stores it and its session attributes, passes each audio or video
        // section through SdpMediaProcessor into the matching session and its ICE stream, then
        // sets the audio and video directions and runs initStreamers as one SDP step. The method
        // is synchronized, so two remote SDPs are never applied together. It returns the codecs of
        // all processed sections in section order.
        remoteSdp = sessionDescription;
        logRemoteSdp();
        if (logger.isDebugEnabled())
            logger.debug("isReInvite: " + isReInvite + " isControlling: " + isControlling + " agent: " + iceAgent);
        controlling = isControlling;
        // The ICE role follows the caller's flag and is set before any section is processed.
        if (iceAgent != null) {
            setIceControlling(isControlling);
        }
        SDPAnnounceParser parser = new SDPAnnounceParser(sessionDescription);
        SessionDescription sdp = parser.parse();
        // The parsed SDP is stored before the media check, so an SDP with no media sections still
        // replaces the stored description before the exception is thrown.
        this.sessionDescription = sdp;
        if (sdp.getMediaDescriptions(false) == null) {
            throw new SdpException("SDP does not contain media description");
        }

        // The session-level connection address becomes the default remote host for every section;
        // without one, the previous value is kept.
        if (sdp.getConnection() != null) {
            remoteHostAddress = sdp.getConnection().getAddress();
        }
        List<com.norvanix.media.codec.Codec> remoteCodecs = new ArrayList<>();


        // Calling getAttributes with create set to true gives an empty vector instead of null when
        // the SDP has no session-level attributes.
        for (AttributeField sdpAttribute : (Vector<AttributeField>) sdp.getAttributes(true)) {
            if (sdpAttribute != null && sdpAttribute.getAttribute() != null) {
                String sessionDescriptionAttribute = sdpAttribute.getAttribute().getName();
                String value = sdpAttribute.getAttribute().getValue();
                if (logger.isDebugEnabled())
                    logger.debug("setRemoteSDP sessionDescriptionAttribute: " + sessionDescriptionAttribute + " " + value);
                sessionAttributes.put(sessionDescriptionAttribute, value);
            }
        }

        // When no audio section is present, the audio session is forced to inactive after the
        // loop.
        boolean audioMidFound = false;

        Vector mediaDescriptions = sdp.getMediaDescriptions(false);
        for (MediaDescription md : (Vector<MediaDescription>) mediaDescriptions) {
            String mediaDescriptionType = md.getMedia().getMediaType();

            // Only audio and video sections are processed; any other type, including "message", is
            // logged and skipped before a processor is created.
            if (isAudioMediaType(mediaDescriptionType) ||
                    isVideoMediaType(mediaDescriptionType)) {
                if (logger.isDebugEnabled())
                    logger.debug("setRemoteSDP mediaDescriptionType " + mediaDescriptionType);
            } else {
                classLogger.warn("Skip unsupported media type " + mediaDescriptionType);
                continue;
            }
            SdpMediaProcessor mediaProcessor;
            // A new processor is created for each section and given the remote host and whether
            // ICE is in use, so per-section state never leaks between m-lines.
            mediaProcessor = new SdpMediaProcessor(this, md, isReInvite, codecs);
            mediaProcessor.process(remoteHostAddress, isRtc());
            addRemoteMediaStreams(remoteCodecs, mediaDescriptionType, mediaProcessor);
            if (isAudioMediaType(mediaDescriptionType)) {
                audioMidFound = true;
            }
            // When this side is controlling, the incoming SDP is the answer and the audio codecs
            // are checked here; when answering, createLocalSdp performs that check instead.
            if (audioSession != null &&
                    isAudioMediaType(mediaDescriptionType) && controlling) {
                audioSession.checkCodecs(md, false);
            }
        }
        // Directions are worked out only after every section has been seen, so an audio session
        // missing from the SDP is first marked inactive.
        if (audioSession != null) {
            if (!audioMidFound) {
                audioSession.setRemoteSdpState(SdpDirection.inactive);
            }
            audioSession.detectSdpState(isReInvite);
        }
        for (com.norvanix.media.session.VideoSession videoSession : videoSessions.values()) {
            videoSession.detectSdpState();
        }

        // With this step the offer and answer count can reach two, which starts ICE checks or
        // initializes the session directly.
        initStreamers();
        return remoteCodecs;
    }

    protected boolean isDataMediaType(final String mediaDescriptionType) {
        // "message" is the SDP media type whose processor addRemoteMediaStreams passes to
        // msrpSession.
        return "message".equals(mediaDescriptionType);
    }

    protected boolean isVideoMediaType(final String mediaDescriptionType) {
        return "video".equals(mediaDescriptionType);
    }

    protected boolean isAudioMediaType(final String mediaDescriptionType) {
        return "audio".equals(mediaDescriptionType);
    }


    /**
     * Attaches the processor to the matching session by media type; video is found by the
     * processor's unique id, and a missing id throws. It then appends the section's codecs. With
     * ICE, it either binds an ICE stream and its remote candidates to the session or removes that
     * stream.
     */
    protected void addRemoteMediaStreams(final List<com.norvanix.media.codec.Codec> remoteCodecs, String mediaDescriptionType,
                                         com.norvanix.media.sdp.SdpMediaInfo mediaProcessor) throws ParseException, SdpException, IOException {
        if (logger.isDebugEnabled())
            logger.debug("setRemoteSdpStreams mediaType: " + mediaDescriptionType + " remoteCodecs: " + mediaProcessor.getCodecs());
        if (isAudioMediaType(mediaDescriptionType)) {
            audioSession.setMediaProcessor(mediaProcessor);
        }
        if (isVideoMediaType(mediaDescriptionType)) {
            // An unknown id means the remote SDP has more video sections than this session has
            // profiles.
            VideoSession videoSession = videoSessions.get(mediaProcessor.getUniqueId());
            if (videoSession == null) {
                throw new RuntimeException("Failed to find video session with unique id " + mediaProcessor.getUniqueId());
            }
            videoSession.setMediaProcessor(mediaProcessor);
        }
        if (isDataMediaType(mediaDescriptionType)) {
            msrpSession.setMediaProcessor(mediaProcessor);
        }

        addRemoteCodecs(remoteCodecs, mediaProcessor);
        if (iceAgent != null) {
            MediaStreamSession mediaSession = null;
            if (isAudioMediaType(mediaDescriptionType)) {
                mediaSession = getAudioSession();
            }
            if (isVideoMediaType(mediaDescriptionType)) {
                mediaSession = videoSessions.get(mediaProcessor.getUniqueId());
                if (mediaSession == null) {
                    throw new RuntimeException("Failed to find video session with unique id " + mediaProcessor.getUniqueId());
                }
            }
            // A section that is not skipped and has a session is bound to an ICE stream; the
            // stream's remote ufrag and password are updated on every call.
            if (!mediaProcessor.isSkipMedia() && mediaSession != null) {
                IceMediaStream iceMediaStream = getOrCreateIceMediaStream(mediaDescriptionType, mediaProcessor);
                // An inactive section with no candidates has its ICE stream removed, so ICE does
                // not wait on a stream that will never connect, and the session gets no ICE
                // stream.
                if (SdpDirection.inactive.equals(mediaProcessor.getSdpState()) && mediaProcessor.getCandidates().size() == 0) {
                    iceAgent.removeStream(iceMediaStream);
                } else {
                    mediaSession.setIceMediaStream(iceMediaStream);
                    parseCandidates(mediaProcessor, iceMediaStream);
                }
            } else {
                // Media that is skipped is looked up by its stream name. Video streams are
                // created as "video"+id, so video is looked up by that name.
                IceMediaStream iceMediaStream = iceAgent.getStream(isVideoMediaType(mediaDescriptionType)
                        ? "video" + mediaProcessor.getUniqueId() : mediaDescriptionType);
                if (iceMediaStream != null) {
                    iceAgent.removeStream(iceMediaStream);
                }
            }
        }
    }

    /**
     * Codecs are appended in section order and duplicates across sections are kept.
     */
    protected void addRemoteCodecs(final List<com.norvanix.media.codec.Codec> remoteCodecs, final com.norvanix.media.sdp.SdpMediaInfo mediaProcessor) {
        remoteCodecs.addAll(mediaProcessor.getCodecs());
    }

    /**
     * Without ICE, streamers start now with the current role; with ICE they start later in
     * initSession. Both paths count as one SDP step. Nothing happens after termination.
     */
    protected void initStreamers() throws com.norvanix.server.port.PortAllocationException, IOException {
        if (!isTerminated()) {
            if (iceAgent == null) {
                if (audioSession != null) {
                    audioSession.initStreamer(controlling);
                }
                videoSessions.values().forEach(videoSession -> videoSession.initStreamer(controlling));
            }
            startConnectivityEstablishment();
        }
    }

    /**
     * Besides starting players, the no-ICE path is where the secondary RTMP or SIP client is
     * created.
     */
    protected void initSessionsAndPlayers() throws com.norvanix.server.port.PortAllocationException, IOException {
        if (!isTerminated()) {
            //if ice is not exist start player immediately
            if (iceAgent == null) {
                if (audioSession != null) {
                    audioSession.initSessionAndPlayer(true);
                }
                for (VideoSession videoComponent : videoSessions.values()) {
                    if (videoComponent != null) {
                        videoComponent.initSessionAndPlayer(true);
                    }
                }
                createSecondaryClientIfNeeded();
            }
            startConnectivityEstablishment();
        }
    }

    /**
     * Example: as offerer, createLocalSdp brings the counter to 1 and setRemoteSDP with the answer
     * brings it to 2, which calls onSecondSdpReceived; a re-offer and its answer bring it to 3 and
     * 4 and trigger it again.
     */
    protected final void startConnectivityEstablishment() throws com.norvanix.server.port.PortAllocationException, IOException {
        if (logger.isDebugEnabled()) logger.debug("startConnectivityEstablishment counter " + connectivityCounter);
        inProgress = true;
        connectivityCounter++;
        if (connectivityCounter % 2 == 0) {
            onSecondSdpReceived();
        }
    }

    /**
     * Called after receiving second sdp (offer and answer received)
     */
    @Override
    public void onSecondSdpReceived() throws com.norvanix.server.port.PortAllocationException, IOException {
        // Without ICE, an MSE provider first registers this session with the WCS client and the
        // session is initialized now; with ICE only the checks start, and initialization waits for
        // the COMPLETED state in IceStateListener.
        if (iceAgent == null) {
            if (com.norvanix.media.PlayerType.isMse(mediaProvider)) mediaClient.getWCSClient().setWsMediaSession(this);
            initSession();
        } else {
            iceAgent.startConnectivityEstablishment();
        }
    }

    /**
     * Synchronized and guarded by initialized and terminated, so the ICE listener and the no-ICE
     * path cannot initialize twice. With ICE, sub-sessions start here and inactive video sessions
     * are skipped; without ICE they were started earlier. The method then starts RTP activity
     * timers, marks the session initialized, tells listeners unless the provider is MSE, and
     * records the start time. It relies on the audio session created in preInitializeComposite.
     */
    protected synchronized void initSession() throws com.norvanix.server.port.PortAllocationException, IOException {
        if (initialized || isTerminated()) {
            return;
        }
        if (iceAgent != null) {
            logger.info("Init RtcMediaSession " + sessionId);
            countActiveMediaComponents();
            if (audioSession != null) {
                classLogger.info("init audioSession " + audioSession.getId());
                audioSession.initSessionAndPlayer(true);
                audioSession.initStreamer(controlling);
            }
            for (VideoSession videoSession : videoSessions.values()) {
                if (!SdpDirection.inactive.equals(videoSession.getSdpState())) {
                    classLogger.info("init videoSession " + videoSession.getId());
                    videoSession.initSessionAndPlayer(true);
                    videoSession.initStreamer(controlling);
                }
            }
        }
        if(audioRtpActivityEnabled) {

            // Audio activity detection is skipped for RTSP media, and video activity detection is
            // skipped for Flash streaming.
            final boolean notRtspMedia = !mediaClient.getMediaConfig().getClientConfig().isRtspMedia();
            final boolean isFlashStreaming = isFlashStreaming();
            if(audioSession != null && notRtspMedia) {
                logger.info("Start rtp activity detecting for audio session " + audioSession.getId());
                audioSession.startRtpActivityDetection();
            }
            if(videoRtpActivityEnabled && !videoSessions.isEmpty() && !isFlashStreaming) {
                videoSessions.values().forEach(videoSession -> {
                    logger.info("Start rtp activity detecting for video session " + videoSession.getId());
                    videoSession.startRtpActivityTimer();
                });
            }
        }
        // Set before the listeners run, so any listener calling isInitialized sees true.
        initialized = true;
        logger.info("Initialized " + getId());
        // A single try wraps the loop, so an exception from one listener is logged and the
        // remaining listeners are not told.
        try {
            if (!com.norvanix.media.PlayerType.isMse(mediaProvider)) {
                classLogger.warn("ON SESSION ESTABLISHED " + isHls());
                for (SessionListener listener : sessionEventListeners) {
                    listener.onSessionEstablished(this);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        timeStarted = System.currentTimeMillis();
        if (logger.isDebugEnabled()) logger.debug("MediaSession " + sessionId + " has been initialized");
        // The stream name reaches the sub-sessions only after initialization; a stream set later
        // is not pushed to them from here.
        if(stream != null) {
            videoSessions.values().forEach(videoSession -> videoSession.setStreamName(stream.getName()));
            audioSession.setStreamName(stream.getName());
        }
        videoSessions.values().forEach(VideoSession::init);
        audioSession.registerMetrics();
    }

    /**
     * Adds to the existing count without resetting it. Example: an active audio section and two
     * video sessions, one of them inactive, add 2.
     */
    private void countActiveMediaComponents() {
        if (audioSession != null && !SdpDirection.inactive.equals(audioSession.getSdpState())) {
            activeMediaComponents++;
        }
        for (VideoSession videoSession : videoSessions.values()) {
            if (videoSession != null && !SdpDirection.inactive.equals(videoSession.getSdpState())) {
                activeMediaComponents++;
            }
        }
    }

    /**
     * The settings choose between the Java RTMP transponder and the ffmpeg-based one; both receive
     * the WCS client, this session and the stream.
     */
    private com.norvanix.media.transponder.Lifecycle createJavaClient(Stream stream) {
        if (Settings.SIP_AS_RTMP_JAVA_CLIENT.getValue() || Settings.USE_RTMP_JAVA_CLIENT.getValue()) {
            return new com.norvanix.media.transponder.RtmpJavaTransponder(mediaClient.getWCSClient(), this, stream, true);
        } else {
            return new com.norvanix.media.transponder.FfmpegRtmpTransponder(mediaClient.getWCSClient(), this, stream, true);
        }
    }

    @Override
    public void setRequestedVideoResolution(int requestedVideoWidth, int requestedVideoHeight) {
        if(requestedVideoHeight <= 0) {
            return;
        }
        Iterator<VideoSession> ivs =videoSessions.values().iterator();
        for(VideoStreamProfile p : stream.getProfiles()) {
            VideoSession vs = ivs.next();
            classLogger.warn("FORMAT " + p.getWidth() + " " + p.getHeight());
            vs.getVideoFormat().setStreamerWidth(p.getWidth());
            vs.getVideoFormat().setStreamerHeight(p.getHeight());
        }
    }

    @Override
    public void setRequestedVideoBitrate(long bitrateOut, boolean failIfNotEqual) {
        setRequestedVideoBitrate(0, bitrateOut, failIfNotEqual);
    }

    @Override
    public void setRequestedVideoBitrate(long bitrateIn, long bitrateOut, boolean failIfNotEqual) {
        //nothing
    }

    @Override
    public void setRequestedVideoQuality(int quality) {
        //nothing
    }

    /**
     * The sound streamer is created on first use and reused afterwards. The name must resolve to a
     * path inside MEDIA_DIR, and a null loop flag means play once. A FileNotFoundException reaches
     * the caller unchanged, while other I/O errors are wrapped in RuntimeException.
     */
    @Override
    public void startInjectSound(String name, Boolean loop) throws FileNotFoundException {
        if (soundInjector == null) {
            com.norvanix.media.vod.audio.RtpAudioSink rtpAudioSink = new com.norvanix.media.vod.audio.RtpAudioSink(mediaClient, audioSession);
            soundInjector = new com.norvanix.media.vod.audio.VodAudioStreamer(rtpAudioSink);
        }
        try {
            if (!isInsideMediaDir(Settings.MEDIA_DIR.getValue(), name)) {
                throw new FileNotFoundException("Sound file not found: " + name);
            }
            com.norvanix.media.vod.audio.WavFile wavFile = new com.norvanix.media.vod.audio.WavFile(Config.getFullPath(Settings.MEDIA_DIR.getValue() + "/" + name));
            soundInjector.playLooped(wavFile, loop != null ? loop : false);
        } catch (IOException e) {
            logger.error("Failed to inject sound ", e);
            if (e instanceof FileNotFoundException) {
                throw (FileNotFoundException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Both paths are made absolute and normalized before the prefix test. Examples with base
     * "/srv/media": "a/b.wav" gives true, "../etc/x" normalizes to "/srv/etc/x" and gives false,
     * and "" equals the base and gives false. A null media directory means the current working
     * directory.
     */
    private static boolean isInsideMediaDir(String mediaDir, String name) {
        if (name == null) {
            return false;
        }
        Path base = Paths.get(mediaDir == null ? "" : mediaDir).toAbsolutePath().normalize();
        Path target = Paths.get(base.toString(), name).normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    @Override
    public void stopInjectSound() {
        if (soundInjector != null) {
            soundInjector.stop();
        }
    }

    @Override
    public boolean isSoundInjecting() {
        return soundInjector != null ? soundInjector.isRunning() : false;
    }

    @Override
    public boolean isStreamInjecting() {
        return injectedStreamName != null;
    }

    /**
     * Only one stream may be injected at a time. Names that AgentFactory accepts as URLs are
     * played asynchronously: once the remote agent is ready, the stream is injected under the code
     * it reports and the agent is then told to play. Any other name is injected at once by stream
     * name.
     */
    @Override
    public void injectStream(final String streamName) throws Exception {
        if (injectedStreamName != null) {
            throw new StreamAlreadyInjectedException("Stream already injected");
        }
        if (AgentFactory.isSupportedUrl(streamName)) {
            AgentFactory.play(new AgentFilter(streamName), new AgentListener() {
                @Override
                public void onReadyToPlay(com.norvanix.server.remote.Agent agent, String code) {
                    // A lookup failure is only logged, so agent.play still runs when the stream
                    // could not be injected.
                    try {
                        injectStreamByName(code);
                    } catch (StreamNotFoundException e) {
                        logger.error(e.getMessage(), e);
                    }
                    agent.play();
                }

                @Override
                public void onNotFound(final String code) {
                    logger.error("Stream not found " + code);
                }

                @Override
                public void onConnectionFailed() {
                    logger.error("Failed to connect " + streamName);
                }

                @Override
                public void onPlayFailed(final String code) {
                    logger.error("Play failed " + streamName);
                }

                @Override
                public void onShutdown() {
                }
            });
        } else {
            injectStreamByName(streamName);
        }
    }

    /**
     * Adds this session to the media client of the session that publishes the stream. If the
     * client refuses, nothing changes. On success two listeners are registered: the publisher's
     * shutdown clears the injected name, and this session's shutdown removes it from the
     * publisher's client. A missing publisher throws StreamNotFoundException.
     */
    private void injectStreamByName(final String streamName) throws StreamNotFoundException {
        final MediaSession ms = SessionManager.getInstance().findPublishedByStreamName(streamName);
        if (ms != null) {
            final MediaClient mc = ms.getMediaClient();
            if (mc.addMediaSession(this)) {
                injectedStreamName = streamName;
                onInjectStreamStarted();
                ms.addSessionEventListener(new SessionListenerAdapter() {
                    @Override
                    public void onSessionShutdown(MediaSession session) {
                        // The name is cleared only when the stopped session's stream name matches,
                        // so a listener left over from an earlier injection does not clear a
                        // different stream.
                        if (session.getStream().getName().equals(injectedStreamName)) {
                            injectedStreamName = null;
                        }
                        onInjectStreamClosed();
                    }
                });
                addSessionEventListener(new SessionListenerAdapter() {
                    @Override
                    public void onSessionShutdown(MediaSession session) {
                        mc.removeMediaSession(session);
                    }
                });
            }
        } else {
            throw new StreamNotFoundException("Stream not found");
        }
    }

    @Override
    public void terminateInjectStream() {
        if (injectedStreamName == null) {
            return;
        }
        final MediaSession ms = SessionManager.getInstance().findPublishedByStreamName(injectedStreamName);
        if (ms != null) {
            MediaClient mc = ms.getMediaClient();
            mc.removeMediaSession(this);
            injectedStreamName = null;
            onInjectStreamClosed();
        }
    }

    private void onInjectStreamClosed() {
    }

    private void onInjectStreamStarted() {
    }

    @Override
    public void stop() {
        if (iceAgent != null) {
            iceAgent.free();
        }
        shutdownSession();
    }

    /**
     * Synchronized, and it does its work only while terminated is false. It stops the media
     * clients, the recorder, the metric recorder, the listeners, the HLS writers, audio, video,
     * the RTP buffer, the relays, MSRP, the RTMP call entry, the lifecycle and the sound streamer.
     * terminated is set only at the end, so if a step throws, the error is logged and rethrown and
     * a later stop starts again from the beginning.
     */
    private synchronized void shutdownSession() {
        try {
            logger.info("Stop MediaSession id: " + sessionId);
            classLogger.info("Stop MediaSession id: " + sessionId);
            if (!terminated) {
                mediaClient.stopInternal();
                if (secondaryMediaClient != null) {
                    secondaryMediaClient.stopInternal();
                }
                if (fileRecorder != null) {
                    fileRecorder.close();
                    recorderCount.decrementAndGet();
                }
                try {
                    metricRecorder.stop();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    classLogger.error(e.getMessage(), e);
                }

                // Each listener is wrapped on its own, so one failure does not stop the rest;
                // listeners run while the audio and video sessions are still running.
                for (SessionListener listener : sessionEventListeners) {
                    try {
                        listener.onSessionShutdown(this);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        classLogger.error(e.getMessage(), e);
                    }
                }
                if (hlsOutputWriters != null) {
                    for (IFFHLSOutputWriter writer : hlsOutputWriters.values()) {
                        if (logger.isDebugEnabled()) logger.debug("Trying to shutdown HLS output writer");
                        writer.shutdown();
                    }
                }
                if (audioSession != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Trying to stop audio session");
                    }
                    if (classLogger.isDebugEnabled()) {
                        classLogger.debug("Trying to stop audio session");
                    }
                    audioSession.stopSession();
                }
                for (VideoSession component : videoSessions.values()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Trying to stop video session");
                    }
                    if (classLogger.isDebugEnabled()) {
                        classLogger.debug("Trying to stop video session");
                    }
                    component.stop();
                }
                if (rtpInBuffer != null) {
                    if (logger.isDebugEnabled()) logger.debug("Trying to terminate rtpInBuffer");
                    rtpInBuffer.terminate();
                    rtpInBuffer = null;
                }
                if (tcpRelaySession != null) {
                    if (logger.isDebugEnabled()) logger.debug("Trying to stop tcp relay session");
                    tcpRelaySession.stop();
                    // Counters are decremented only for a relay this session actually holds,
                    // matching the increment made when that relay was created.
                    tcpRelaySessionCount.decrementAndGet();
                    if (logger.isDebugEnabled()) logger.debug("tcp relay session count " + tcpRelaySessionCount);
                }
                if (avccRelay != null) {
                    if (logger.isDebugEnabled()) logger.debug("Trying to stop avcc relay session");
                    avccRelay.stop();
                    avccRelaySessionCount.decrementAndGet();
                    if (logger.isDebugEnabled()) logger.debug("avcc relay session count " + avccRelaySessionCount);
                }
                stopMsrpSession();
                // A session counts as an RTMP call only when both the URL and the stream name are
                // non-empty, and only then is it removed from the RtmpCalls registry.
                if (isRtmpMedia()) {
                    RtmpCalls.getInstance().removeCall(sessionId);
                    if (classLogger.isDebugEnabled()) {
                        classLogger.debug("Removed sip as rtmp call from collection, url " + rtmpUrl + "/" + rtmpStream + " id " + sessionId);
                    }
                }
                if (lifecycle != null) {
                    lifecycle.stop(null);
                }
                if (soundInjector != null) {
                    soundInjector.close();
                }
                terminated = true;
                timeEnded = System.currentTimeMillis();
                logger.info("'" + sessionId + "' has been terminated");
                classLogger.info("'" + sessionId + "' has been terminated");
            }
        } catch (Throwable e) {
            classLogger.error("Failed to stop media session " + sessionId, e);
            mediaSessionErrorLog.error("Failed to stop composite media session " + sessionId, e);
            throw e;
        }
    }

    /**
     * The session and channel are set to null, so a second call only logs.
     */
    protected void stopMsrpSession() {
        if(logger.isDebugEnabled()) logger.debug("stopMsrpSession " + msrpSession);
        if (msrpSession != null) {
            msrpSession.stop();
            msrpSession = null;
            msrpChannel = null;
        }
    }

    @Override
    public void startMetricRecord(final int interval) throws IOException, DebugException {
        metricRecorder.start(interval);
    }

    @Override
    public void stopMetricRecord() throws IOException {
        metricRecorder.stop();
    }

    @Override
    public FileRecorder createFileRecorder(FileRecordConfig fileRecordConfig) {
        stream.setRecord(true);
        setRecord(true);

        synchronized (fileRecorderLock) {
            if (getFileRecorder() == null) {
                startFileRecorder(fileRecordConfig);
                return fileRecorder;
            } else {
                return null;
            }
        }
    }

    @Override
    public CommonFileRecorderThread getRecorderThread() {
        return null;
    }

    @Override
    public void setNewRecorderThread() {
    }

    @Override
    public FileRecorder getFileRecorder() {
        synchronized (fileRecorderLock) {
            return fileRecorder;
        }
    }

    @Override
    public FileRecorder reInitFileRecorder() {
        if (logger.isDebugEnabled()) logger.debug("Reinit FileFFOutputWriter");
        synchronized (fileRecorderLock) {
            FileRecordConfig fileRecordConfig = new FileRecordConfig();
            if (fileRecorder != null) {
                fileRecordConfig = fileRecorder.getFileRecordConfig();
                fileRecorder.close();
                fileRecorder = null;
            }
            startFileRecorder(fileRecordConfig);
            return fileRecorder;
        }
    }

    private boolean startFileRecorder(FileRecordConfig fileRecordConfig) {
        synchronized (fileRecorderLock) {
        }
        return false;
    }

    private boolean isRecordEnabled() {
        // Recording needs both the global RECORD_STREAMS setting and this session's record flag.
        return Settings.RECORD_STREAMS.getValue() && record;
    }

    @Override
    public void notifyFFOutputWriterError(Exception e, boolean fatal) {
        try {
            for (SessionListener listener : sessionEventListeners) {
                listener.onFFWriterError(e, fatal);
            }
        } catch (Exception ex) {
            logger.error(e.getMessage(), ex);
        }
    }

    @Override
    public IFFHLSOutputWriter getHlsOutputWriter(IVideoStreamProfile profile) {
        synchronized (hlsWritersLock) {
            return hlsOutputWriters.get(profile);
        }
    }

    @Override
    public Set<IFFHLSOutputWriter> getHlsOutputWriters() {
        synchronized (hlsWritersLock) {
            return new HashSet<>(hlsOutputWriters.values());
        }
    }

    @Override
    public void setHlsOutputWriters(Map<IVideoStreamProfile, IFFHLSOutputWriter> hlsOutputWriters) {
        synchronized (hlsWritersLock) {
            this.hlsOutputWriters = hlsOutputWriters;
            for (IFFHLSOutputWriter writer : this.hlsOutputWriters.values()) {
                // Id 1 is the session built from the first profile, so all writers take their
                // video settings from that one session.
                VideoSession videoSession = videoSessions.get(1);
                writer.setMediaClient(mediaClient);
                com.norvanix.media.codec.Codec audioCodec = audioSession.getRtmpCodec();
                AudioConfig audioConfig = new AudioConfig(audioCodec.getName(), new AVRational(1, audioCodec.getSampleRate()), audioCodec.getChannels());
                if (audioCodec.getName().equals("mpeg4-generic")) {
                    byte[] config = audioSession.getStreamerConfig();
                    if (config != null) {
                        logger.info("Found AAC config, inserting " + HexUtils.toHexString(config));
                        audioConfig.setExtradata(config);
                    } else {
                        logger.error("Failed to find AAC config!");
                    }
                }
                VideoConfig videoConfig = null;
                boolean hasVideo = videoSession != null && videoSession.getMediaProcessor() != null &&
                        SdpDirection.sendonly.equals(videoSession.getSdpState());
                if (hasVideo) {
                    com.norvanix.media.codec.Codec videoCodec = videoSession.getCurrentCodec();

                    videoConfig = new VideoConfig(videoCodec);
                    videoConfig.setVideoResolution(new VideoResolution(640, 480));
                }
                writer.setConfig(audioConfig, videoConfig, new FFOutputWriterListener() {
                    @Override
                    public void initFailed(FFInitException ex) {
                        notifyFFOutputWriterError(ex, true);
                    }

                    @Override
                    public void writeFailed(WriteException ex) {
                        notifyFFOutputWriterError(ex, true);
                    }
                });
                writer.init();
            }

        }
    }

    @Override
    public void setHlsOutputWriter(IFFHLSOutputWriter hlsOutputWriter) {
    }

    @Override
    public com.norvanix.media.sync.SynchronizationComponent getSynchronization(String id) {
        return synchronization.getComponent(id);
    }

    @Override
    public com.norvanix.media.sync.SessionSynchronizer getSynchronization() {
        return synchronization;
    }

    @Override
    public boolean isRtmpMedia() {
        return !Strings.isNullOrEmpty(rtmpUrl) && !Strings.isNullOrEmpty(rtmpStream);
    }

    @Override
    public boolean isInitialized() {
        return initialized && !terminated;
    }

    @Override
    public boolean isInProgress() {
        return inProgress;
    }

    @Override
    public boolean isControlling() {
        return controlling;
    }

    @Override
    public AudioSession getAudioSession() {
        return audioSession;
    }

    @Override
    public VideoSession getVideoSession() {
        return videoSessions.values().iterator().next();
    }

    @Override
    public List<VideoSession> getVideoSessions() {
        return new ArrayList<>(videoSessions.values());
    }

    @Override
    public String getRemoteHostAddress() {
        return remoteHostAddress;
    }

    @Override
    public void addSessionEventListener(SessionListener sessionEventListener) {
        sessionEventListeners.add(sessionEventListener);
    }

    @Override
    public Collection<SessionListener> getSessionEventListeners() {
        return sessionEventListeners;
    }

    @Override
    public MediaClient getMediaClient() {
        return mediaClient;
    }

    @Override
    public boolean isTerminated() {
        return terminated;
    }

    @Override
    public String getAttribute(String key) {
        return sessionAttributes.get(key);
    }

    @Override
    public boolean isRtc() {
        return iceAgent != null;
    }

    @Override
    public boolean isFlashStreaming() {
        return !isSipCall() && com.norvanix.media.PlayerType.isFlash(getMediaProvider()) &&
              (mediaClient.getWCSClient().getFlashClient() != null || mediaClient.getMediaConfig().getClientConfig().isRtmpAgent());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CompositeMediaSession
                that = (CompositeMediaSession) o;
        return Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId);
    }

    @Override
    public String toString() {
        return "CompositeMediaSession{" +
                "remoteHostAddress='" + remoteHostAddress + '\'' +
                ", isControlling=" + controlling +
                ", initialized=" + initialized +
                ", id='" + sessionId + '\'' +
                ", agent=" + iceAgent +
                ", audioSession=" + audioSession +
                ", videoSessions=" + videoSessions.size() +
                '}';
    }

    @Override
    public com.norvanix.media.rtp.recorder.RecordNameProvider getRecordable() {
        return recordable;
    }

    @Override
    public boolean isAudioRtpAcivityEnabled() {
        return audioRtpActivityEnabled;
    }

    @Override
    public boolean isVideoRtpActivityEnabled() {
        return videoRtpActivityEnabled;
    }

    @Override
    public long getRtpActivityTimeout() {
        return rtpActivityTimeout;
    }

    @Override
    public boolean isHolded() {
        return held;
    }

    @Override
    public void setHolded(boolean held) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public Stream getStream() {
        return stream;
    }

    @Override
    public void setStream(Stream stream) {
        this.stream = stream;
        this.stream.setCreateDate(new Date());
    }

    @Override
    public com.norvanix.sip.call.SipCallImpl getSipCall() {
        return sipCall;
    }

    @Override
    public void setSipCall(com.norvanix.sip.call.SipCallImpl sipCall) {
        this.sipCall = sipCall;
    }

    @Override
    public boolean isRecord() {
        return record;
    }

    @Override
    public void setRecord(boolean record) {
        this.record = record;
    }

    @Override
    public String getMediaProvider() {
        return mediaProvider;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public boolean suspendTcpRelaySession(boolean wait) {
        if (tcpRelaySession != null) {
            tcpRelaySession.setSuspended(wait);
            return true;
        }
        return false;
    }

    @Override
    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    @Override
    public void setRtmpStream(String rtmpStream) {
        this.rtmpStream = rtmpStream;
    }

    @Override
    public StreamingMediaClient getSecondaryMediaClient() {
        return secondaryMediaClient;
    }

    @Override
    public boolean isSipCall() {
        return sipCallFlag;
    }

    @Override
    public long getTimeStarted() {
        return timeStarted;
    }

    @Override
    public long getTimeEnded() {
        return timeEnded;
    }

    @Override
    public String[] getRecordedFiles() {
        return fileRecorder != null ? fileRecorder.getRecordedFiles().stream().map(s -> s.substring(s.lastIndexOf("/") + 1)).toArray(String[]::new) : null;
    }

    /**
     * An RTMP URL and stream take precedence; otherwise a SIP call with a media stream name gets
     * the secondary client.
     */
    private void createSecondaryClientIfNeeded() {
        if (!Strings.isNullOrEmpty(rtmpUrl) && !Strings.isNullOrEmpty(rtmpStream)) {
            logger.info("Create secondary media client " + rtmpStream);
            createSecondaryMediaClient();
        } else if (isSipCall() && !Strings.isNullOrEmpty(sipMediaStreamName)) {
            logger.info("Create secondary media client " + sipMediaStreamName);
            createSecondaryMediaClient();

        }
    }

    /**
     * Runs at most once per session. The field is assigned only after init returns, so
     * shutdownSession stops only a client whose init completed.
     */
    private void createSecondaryMediaClient() {
        if (secondaryMediaClient != null) {
            return;
        }

        StreamingMediaClient client = new StreamingMediaClient(mediaClient.getWCSClient(), true, false);
        client.setMediaSession(this);
        client.init(null, null);
        secondaryMediaClient = client;
    }

    @Override
    public String getSipMediaStreamName() {
        return sipMediaStreamName;
    }

    @Override
    public void setSipMediaStreamName(String sipMediaStreamName) {
        this.sipMediaStreamName = sipMediaStreamName;
    }

    @Override
    public boolean hasAudio() {
        return mediaTracks != null && mediaTracks.hasAudio();
    }

    @Override
    public boolean hasVideo() {
        return mediaTracks != null && mediaTracks.hasVideo();
    }

    @Override
    public RtpInBuffer getRtpInBuffer() {
        return rtpInBuffer;
    }

    private void initRtpInBuffer() {
        // The inbound buffer exists only for RTSP providers when RTSP_IN_BUFFER is on, and it is
        // created once.
        if (rtpInBuffer == null && com.norvanix.media.PlayerType.isRtsp(getMediaProvider()) && Settings.RTSP_IN_BUFFER.getValue()) {
            rtpInBuffer = new RtpInBuffer();
            rtpInBuffer.start();
        }
    }

    @Override
    public void applyMetricFilter(HashMap<MetricType, AtomicInteger> filter) {
        for (VideoSession session : videoSessions.values()) {
            session.applyMetricFilter(filter);
        }
        if (audioSession != null) {
            audioSession.applyMetricFilter(filter);
        }
    }

    @Override
    public com.norvanix.relay.tcp.TcpRelaySession getTcpRelaySession() {
        return tcpRelaySession;
    }

    @Override
    public CustomAvccRelay getCustomAvccRelay() {
        return avccRelay;
    }

    @Override
    public long getTimeCreated() {
        return timeCreated;
    }

    @Override
    public SessionState getState() {
        return state;
    }

    @Override
    public IceMediaStream getOrCreateStream(String mediaDescriptionType, boolean isRtcpMux, int uniqueId) throws IOException {
        if (iceAgent == null) {
            return null;
        }
        Transport transport = resolveTransport();
        if (logger.isDebugEnabled())
            logger.debug("getOrCreateStream mediaType: " + mediaDescriptionType + " rtcpMux: " + isRtcpMux);
        IceMediaStream stream = null;
        if (isAudioMediaType(mediaDescriptionType)) {
            stream = iceAgent.getStream("audio");
            if (logger.isDebugEnabled())
                logger.debug("getOrCreateStream stream: " + stream);

            if (stream == null) {
                stream = iceAgent.createMediaStream("audio");
                iceAgent.createComponent(stream, transport, audioSession.getLocalPort(), audioSession.getLocalPort(), audioSession.getLocalPort());
                if (!isRtcpMux) {
                    iceAgent.createComponent(
                            stream, transport, getAudioSession().getLocalPort() + 1,
                            getAudioSession().getLocalPort() + 1,
                            getAudioSession().getLocalPort() + 1);
                }
            }
        } else if (isVideoMediaType(mediaDescriptionType)) {
            stream = iceAgent.getStream("video" + uniqueId);

            if (stream == null) {
                VideoSession videoSession = videoSessions.get(uniqueId);
                if (videoSession == null) {
                    // The unique id comes from the remote section, so a missing session means the
                    // id does not match any profile.
                    throw new RuntimeException("VideoSession is null, unique id is " + uniqueId);
                }
                stream = iceAgent.createMediaStream("video" + uniqueId);
                iceAgent.createComponent(
                        stream, transport, videoSession.getLocalPort(), videoSession.getLocalPort(),
                        videoSession.getLocalPort());
                if (!isRtcpMux) {
                    iceAgent.createComponent(
                            stream, transport, videoSession.getLocalPort() + 1,
                            videoSession.getLocalPort() + 1,
                            videoSession.getLocalPort() + 1);
                }
            }
        }
        return stream;
    }

    private void createIceAgent() {
        // Colons become dashes in the agent id; for example, "a:b" becomes "a-b".
        String id = sessionId.replaceAll(":", "-");
        iceAgent = new IceAgent(id, mediaClient);
        // The first valid candidate pair is nominated, and the state listener drives session
        // start, failure and the timeout.
        iceAgent.setNominationStrategy(NominationStrategy.NOMINATE_FIRST_VALID);
        iceAgent.addStateChangeListener(new IceStateListener());
        if (Settings.ICE_CONSENT_FRESHNESS.getValue()) {
            iceAgent.setPerformConsentFreshness(true);
        }
    }

    /**
     * Every candidate attribute of the section is parsed into the given ICE stream.
     */
    private void parseCandidates(final com.norvanix.media.sdp.SdpMediaInfo mediaProcessor, IceMediaStream iceMediaStream) {
        for (AttributeField attributeField : mediaProcessor.getCandidates()) {
            com.norvanix.media.sdp.IceCandidateField.parseCandidate(attributeField, iceMediaStream);
        }
    }

    private IceMediaStream getOrCreateIceMediaStream(final String mediaDescriptionType,
                                                     final com.norvanix.media.sdp.SdpMediaInfo mediaProcessor) throws IOException {
        if (logger.isDebugEnabled())
            logger.debug("getOrCreateIceMediaStream mediaType: " + mediaDescriptionType + " mediaProcessor: " + mediaProcessor);
        // Remote ICE credentials are reapplied on every call, so a new SDP updates an existing
        // stream's ufrag and password.
        IceMediaStream stream = getOrCreateStream(mediaDescriptionType, mediaProcessor.isRtcpMux(), mediaProcessor.getUniqueId());
        stream.setRemoteUfrag(mediaProcessor.getAttribute("ice-ufrag"));
        stream.setRemotePassword(mediaProcessor.getAttribute("ice-pwd"));
        return stream;
    }

    private void setIceControlling(boolean isControlling) {
        iceAgent.setControlling(isControlling);
    }

    private Transport resolveTransport() {
        // The stream's own transport, lower-cased (for example "TCP" to "tcp"), overrides the
        // ICE_TCP_TRANSPORT default; a value that cannot be parsed keeps the default.
        Transport transport = Settings.ICE_TCP_TRANSPORT.getValue() ? Transport.TCP : Transport.UDP;
        if (getStream() != null) {
            try {
                transport = Transport.parse(getStream().getTransport().toLowerCase());
                if (logger.isDebugEnabled()) logger.debug("Using configured transport " + transport);
            } catch (Exception e) {
                if (logger.isDebugEnabled()) logger.debug("Can't parse transport", e);
            }
        }
        return transport;
    }

    protected void relaxLoggerIfNeeded() {
        // Relaxes the client's logger only when forced debug is configured, the level is currently
        // forced, and more than the timeout has passed since authentication; for example, a
        // 600-second setting means 600000 ms.
        if (clientLogForceDebug && mediaClient.getWCSClient().isLoggerLevelForced() &&
                (System.currentTimeMillis() - mediaClient.getWCSClient().getClientConfig().getAuthDate().getTime() > clientLogForceDebugTimeout)) {
            mediaClient.getWCSClient().relaxLoggerLevel();
        }
    }

    @Override
    public void routeIncomingAudio(AudioSession audioSession, com.norvanix.media.codec.Codec codec, byte[] data, long pts, long duration) {
        // Audio is handed to the media client under the audio session's id.
        mediaClient.playAudio(audioSession.getId(), codec, data, pts, duration);
    }

    @Override
    public void routeIncomingVideo(VideoSession videoSession, RtpPacket packet, final String header) {
        // The video session's profile travels with each packet so the client can tell the
        // renditions apart; the header argument is not used.
        mediaClient.playVideo(videoSession.getId(), packet, videoSession.getProfile());
    }

    @Override
    public boolean audioComponentWasAdvertised() {
        // Reports true only when the audio direction is recvonly.
        return audioSession != null && audioSession.getSdpState().equals(SdpDirection.recvonly);
    }

    @Override
    public boolean videoComponentWasAdvertised() {
        return true;
    }

    @Override
    public int getActiveMediaComponentsValue() {
        return activeMediaComponents;
    }

    /**
     * Drives session start and failure from the ICE state. RUNNING starts a one-shot timeout, and
     * any final state cancels it. COMPLETED initializes the session (ice4j starts its keep-alives
     * itself). FAILED is reported to listeners.
     */
    public final class IceStateListener implements PropertyChangeListener {
        /**
         * At most one timeout thread exists per listener; it is created on RUNNING and cleared
         * when ICE finishes.
         */
        private Thread timeoutThread;

        @Override
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
            IceProcessingState state = (IceProcessingState) propertyChangeEvent.getNewValue();

            logger.info("propertyChange Agent for id = " + getId() + " entered the " + state + " state.");

            // COMPLETED and FAILED both count as over, so the timeout is cancelled before
            // initSession runs or the failure is reported.
            if (state == IceProcessingState.RUNNING) {
                startTimeoutThread();
            } else if (state.isOver()) {
                cancelTimeoutThread();
            }

            if (state == IceProcessingState.COMPLETED) {
                // A closed STUN socket or an I/O error during initialization stops the whole
                // session; any other exception is only logged.
                try {
                    initSession();
                } catch (StunSocketClosedException e) {
                    if (logger.isDebugEnabled())
                        logger.debug("Stun socket already close by stopping session " + getId());
                    stop();
                } catch (IOException e) {
                    logger.warn("Can not initialize session, message: " + e.getMessage());
                    stop();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            } else {
                // Only FAILED is reported here; other non-final states only affect the timeout
                // thread.
                if (state == IceProcessingState.FAILED) {
                    try {
                        for (SessionListener listener : getSessionEventListeners()) {
                            listener.onIceFailed(state == IceProcessingState.FAILED ? "Failed by ICE error" : "Failed by ICE keep alive");
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }

        private void cancelTimeoutThread() {
            // Interrupting the sleeping thread makes it exit through its InterruptedException
            // handler without reporting a timeout.
            if (timeoutThread != null) {
                timeoutThread.interrupt();
                timeoutThread = null;
            }
        }

        private void startTimeoutThread() {
            // Sleeps ICE_TIMEOUT seconds (for example, 30 gives 30000 ms) and reports a timeout
            // only if the agent is still RUNNING then. Because cancel clears the field, a later
            // RUNNING state can start a new timer.
            if (timeoutThread == null) {
                timeoutThread = new Thread("IceTimeoutThread - " + sessionId) {
                    @Override
                    public void run() {
                        try {
                            sleep(Settings.ICE_TIMEOUT.getValue() * 1000);
                            if (iceAgent.getState() == IceProcessingState.RUNNING) {
                                try {
                                    for (SessionListener listener : getSessionEventListeners()) {
                                        listener.onIceFailed("Failed by ICE timeout");
                                    }
                                } catch (Exception e) {
                                    logger.error(e.getMessage(), e);
                                }
                            }
                        } catch (InterruptedException e) {
                            classLogger.info("Ice timeout thread interrupted");
                        }
                    }
                };
                timeoutThread.start();
            }
        }
    }
}
