/*
 * Holds one media session and drives it from creation to teardown. preInitialize allocates ports
 * and builds the audio and video sub-sessions, or an MSRP session, plus an optional ICE agent.
 * setRemoteSDP parses the peer's description and createLocalSdp builds this side's; both end in
 * startConnectivity, which waits for the second of the two before it starts ICE or plain
 * initialization. initialize starts players, streamers, recording and RTMP relay calls and
 * notifies listeners, while the per-packet callbacks feed sync monitors, rate reports and metrics.
 * stop frees the ICE agent and tears down every owned component once.
 */
package com.norvanix.media.session;

import com.norvanix.media.session.MsrpChannel;
import msrp.MsrpSession;
import msrp.SipMsrpChannel;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.relay.tcp.TcpRelaySession;
import com.norvanix.ice.Component;
import com.norvanix.ice.IceAgent;
import com.norvanix.ice.StunSocketClosedException;
import com.norvanix.media.rtp.recorder.RecordNameProvider;
import com.norvanix.media.MediaPortManagerProvider;
import com.norvanix.media.PlayerType;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.error2.MediaException;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.sdp.SdpMediaInfo;
import com.norvanix.media.sdp.SdpProcessor;
import com.norvanix.media.sdp.IceCandidateField;
import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.media.sync.SynchronizationComponent;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.vod.audio.VodAudioStreamer;
import com.norvanix.media.vod.audio.RtpAudioSink;
import com.norvanix.media.vod.audio.WavFile;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.session2.OfferDescriptionConfig;
import com.norvanix.media.transponder.FfmpegRtmpTransponder;
import com.norvanix.media.transponder.RtmpJavaTransponder;
import com.norvanix.media.transponder.Lifecycle;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.stats.AvSyncMonitor;
import com.norvanix.media.stats.VideoStats;
import com.norvanix.media.ice.stats.QualityEstimator;
import com.norvanix.media.ice.stats.StreamInfo;
import com.norvanix.media.ice.stats.QualityLevel;
import com.norvanix.media.listeners.SessionFailureException;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.listeners.SessionListenerAdapter;
import com.norvanix.media.utils.RtpInBuffer;
import com.norvanix.media.utils.pacing.AvPacer;
import com.norvanix.media.output.avcc.CustomAvccRelay;
import com.norvanix.media.output.ffmpeg.AudioConfig;
import com.norvanix.media.output.ffmpeg.CommonFileRecorderThread;
import com.norvanix.media.output.ffmpeg.CommonFileRecorderThreadManager;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.utils.AVRational;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.SampleCounter;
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
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.port.PortAllocator;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.rtmp.PlayMetaData;
import com.norvanix.server.rtmp.rtmp.server.RtmpStreamManager;
import com.norvanix.server.rtmp.rtmp.server.ServerStream;
import com.norvanix.server.rtsp.session.RtspSession;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.sip.call.error.ProtocolException;
import com.norvanix.rtp.packet.RtpPacket;
import com.google.common.base.Strings;

import gov.nist.javax.sdp.fields.AttributeField;
import gov.nist.javax.sdp.fields.BandwidthField;
import gov.nist.javax.sdp.parser.SDPAnnounceParser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sdp.Attribute;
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

public class MediaSessionImpl implements MediaSession {

    /**
     * One name serves both the static logger and the per-client sessionLogger that preInitialize
     * obtains.
     */
    private static final String LOGGER_NAME = "_com.norvanix.media.MediaSession";
    protected static final Logger LOG = LoggerFactory.getLogger(LOGGER_NAME);

    /**
     * The settings are in seconds and are turned into milliseconds here because checkVideoRate
     * compares them with millisecond timestamps; for example, a setting of 5 gives 5000.
     */
    private final int inboundRateStatInterval = Settings.INBOUND_VIDEO_RATE_STAT_SEND_INTERVAL.getValue() * 1000;
    private final int outboundRateStatInterval = Settings.OUTBOUND_VIDEO_RATE_STAT_SEND_INTERVAL.getValue() * 1000;

    /**
     * Read once per session instance, so a change to either setting affects only sessions created
     * afterwards; setRemoteSDP copies this value into bundle when the peer offers BUNDLE.
     */
    private final boolean rtpBundleEnabled = Settings.RTP_BUNDLE.getValue()
            && Settings.ICE_TRANSPORT_NEW.getValue();
    /**
     * Milliseconds; all three activity fields are filled by parseActivitySettings from the
     * constructor and only read afterwards.
     */
    private long rtpActivityTimeout;
    private boolean rtpActivityVideo;
    private boolean rtpActivityAudio;

    /**
     * Process-wide relay counters: preInitialize increments the one for the relay it creates and
     * stopSession decrements the same one when it stops that relay.
     */
    private static AtomicInteger tcpRelaySessionCount = new AtomicInteger();
    private static AtomicInteger avccRelaySessionCount = new AtomicInteger();
    private static AtomicInteger activeSessionCount = new AtomicInteger();
    /**
     * One port pool shared by all sessions; in this class allocatePort and releasePort are the
     * only code that touches it.
     */
    private static PortAllocator portPool = MediaPortManagerProvider.getManager();

    private QualityEstimator streamStats;

    /**
     * Together with forceDebugTimeoutMs these control relaxLoggerLevelIfNeeded; the timeout
     * setting is in seconds and is stored here in milliseconds.
     */
    private boolean forceDebugLog = Settings.CLIENT_LOG_FORCE_DEBUG.getValue();
    private int forceDebugTimeoutMs = Settings.CLIENT_LOG_FORCE_DEBUG_TIMEOUT.getValue() * 1000;

    /**
     * Created in preInitialize only when AV_PACED_SENDER is on, otherwise null; stopSession closes
     * it only when present.
     */
    private AvPacer<RtpPacket, AbstractDepacketizer> outputPacer;

    /**
     * bundle is true once the remote SDP carried a BUNDLE group and bundling is allowed;
     * bundleRequested lets this side add its own BUNDLE group when it offers before any remote SDP
     * exists.
     */
    private boolean bundle = false;
    private boolean bundleRequested = rtpBundleEnabled;

    public static int getTcpRelaySessionCount() {
        return tcpRelaySessionCount.get();
    }

    public static int getActiveSessionCount() {
        return activeSessionCount.get();
    }

    public static int getRecordStreamsCount() {
        return FileRecorder.recordStreamsCount.get();
    }

    public static int allocatePort() throws PortAllocationException {
        return portPool.allocate();
    }

    public static void releasePort(int port) {
        portPool.release(port);
    }

    /**
     * recordLock guards fileRecorder and recorderThread; hlsLock guards hlsOutputWriter.
     */
    private final Object recordLock = new Object();
    private final Object hlsLock = new Object();
    protected Codecs codecs;
    @Override
    public Agent getAgent() {
        return iceAgent;
    }

    @Override
    public String getId() {
        return sessionId;
    }
    protected String sessionId;
    protected AudioSession audioSession;
    protected VideoSession videoSession;
    protected RtpInBuffer rtpInBuffer;
    protected TcpRelaySession tcpRelay;
    protected CustomAvccRelay avccRelay;
    protected String remoteHostAddress;
    protected boolean controlling = true;
    protected MediaClient mediaClient;
    protected StreamingMediaClient secondaryMediaClient;
    protected volatile boolean initialized = false;
    protected boolean holded = false;
    protected volatile boolean terminated = false;
    protected SessionDescription sessionDescription;
    protected SessionDescription localSessionDescription;
    private String remoteSdp;
    protected MsrpSession msrpSession;
    protected MsrpChannel msrpSink;

    /**
     * Copy-on-write so listeners can be added while stopSession or initialize iterates them, as
     * injectLocalStream does, without a ConcurrentModificationException.
     */
    protected List<SessionListener> sessionEventListeners = new CopyOnWriteArrayList<>();
    protected Agent iceAgent;
    /**
     * Counts startConnectivity calls; only its parity matters, see startConnectivity.
     */
    protected int connectivityCounter = 0;
    protected volatile boolean inProgress = false;
    protected SessionSynchronizer synchronization;
    /**
     * In this class it changes only once, from NEW to PRE_INITIALIZED at the end of a successful
     * preInitialize.
     */
    protected volatile SessionState state = SessionState.NEW;
    /**
     * Session-level attributes from the remote SDP keyed by name; a later attribute with the same
     * name overwrites an earlier one, and the map is also handed to each SdpProcessor.
     */
    Map<String, String> attributes = new HashMap<>();

    protected Logger sessionLogger;
    private RecordNameProvider recordable;
    private SipCallImpl sipCall;
    private Stream stream;
    private String sipMediaStreamName;
    private String injectedStream;
    private String rtmpUrl;
    private String mediaProvider;
    private String rtmpStream;
    private String owner;
    private boolean hls;
    private boolean transponder;

    private boolean sipCallFlag;
    private long timeStarted = 0L;
    private final long timeCreated = System.currentTimeMillis();
    private long timeEnded = 0L;

    private Lifecycle rtmpCall;
    private boolean record;

    /**
     * Zero means not started; checkVideoRate sets both on the first WebRTC packet. Inbound and
     * outbound reports share rateTimestamp and lastBitrate.
     */
    private long rateTimestamp;
    private long rateStartTime;
    private long lastBitrate = 0;

    /**
     * Distinct audio and video media types of the last remote SDP, in the order they first
     * appeared.
     */
    private final ArrayList<String> remoteMediaTypes = new ArrayList<>();
    /**
     * Filled once by countActiveComponents during initialize; holds 0, 1 or 2.
     */
    private AtomicInteger activeMediaComponents = new AtomicInteger(0);

    /**
     * Both monitors are created in initRateStats; hasAudio and hasVideo read the inbound one.
     */
    private AvSyncMonitor outboundSync;

    private AvSyncMonitor inboundSync;
    private SampleCounter inboundRateLimiter;
    private SampleCounter outboundRateLimiter;

    private VodAudioStreamer soundInjector;
    private FileRecorder fileRecorder;
    private IFFHLSOutputWriter hlsOutputWriter;
    private MetricRecorder metricRecorder;
    private CommonFileRecorderThread recorderThread;

    /**
     * RTP_ACTIVITY_DETECTING overrides the separate settings. The form "enabled,seconds", for
     * example "true,30", gives a 30000 ms timeout with audio and video both on. "false,x" turns
     * both off. An unparsable number falls back to the timeout setting, and a negative one falls
     * back to all three separate settings. A value without exactly two tokens only sets both flags
     * from its first token and leaves the timeout at 0.
     */
    private void parseActivitySettings() {
        // A null value means the combined setting is absent and the three separate settings are
        // used as they are.
        String value = Settings.RTP_ACTIVITY_DETECTING.getValue();
        if (value == null) {
            rtpActivityTimeout = Settings.RTP_ACTIVITY_TIMEOUT.getValue() * 1000L;
            rtpActivityVideo = Settings.RTP_ACTIVITY_VIDEO.getValue();
            rtpActivityAudio = Settings.RTP_ACTIVITY_AUDIO.getValue();
        } else {
            String[] tokens = value.split(",");
            if (tokens.length == 2) {
                // Boolean.parseBoolean is true only for "true" in any case, so values such as
                // "yes" or "1" turn both media off.
                boolean enabled = Boolean.parseBoolean(tokens[0]);
                if (enabled) {
                    try {
                        rtpActivityTimeout = Long.parseLong(tokens[1]) * 1000L;
                    } catch (NumberFormatException ignored) {
                        rtpActivityTimeout = Settings.RTP_ACTIVITY_TIMEOUT.getValue() * 1000L;
                    }
                    if (rtpActivityTimeout < 0) {
                        rtpActivityTimeout = Settings.RTP_ACTIVITY_TIMEOUT.getValue() * 1000L;
                        rtpActivityVideo = Settings.RTP_ACTIVITY_VIDEO.getValue();
                        rtpActivityAudio = Settings.RTP_ACTIVITY_AUDIO.getValue();
                    } else {
                        rtpActivityVideo = true;
                        rtpActivityAudio = true;
                    }
                } else {
                    rtpActivityVideo = false;
                    rtpActivityAudio = false;
                }
            } else {
                // String.split never returns an empty array for a non-empty string, but an empty
                // value yields [""], which parses as false.
                boolean bAll = (tokens.length > 0) ? Boolean.parseBoolean(tokens[0]) : true;
                rtpActivityVideo = bAll;
                rtpActivityAudio = bAll;
            }
        }
    }

    /**
     * Only the id and the RTP activity settings are set here; the logger, sub-sessions and
     * everything else wait for preInitialize.
     */
    protected MediaSessionImpl(String sessionId) {
        this.sessionId = sessionId;
        parseActivitySettings();
    }

    /**
     * Registered on the ICE agent by createIceAgent; it runs on the thread the agent reports state
     * changes from, which is why initialize is synchronized.
     */
    public final class IceStateListener implements PropertyChangeListener {
        /**
         * Non-null while a timeout is pending; at most one such thread exists per listener.
         */
        private Thread timeoutThread;

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // The event's new value is the agent's IceProcessingState.
            IceProcessingState state = (IceProcessingState)event.getNewValue();
            sessionLogger.info("propertyChange Agent for id = " + getId() + " entered the " + state + " state.");
            // The timeout thread starts when ICE enters RUNNING and is interrupted when processing
            // is over; when it wakes after ICE_TIMEOUT seconds, it reports failure only if the
            // agent is still RUNNING.
            if (state == IceProcessingState.RUNNING) {
                RemoteEventLogger.getInstance().logStreamEvent(stream, com.norvanix.rels.event.SessionState.ICE_STARTED, state);
                startTimeoutThread();
            } else if (state.isOver()) {
                stopTimeoutThread();
            }
            if (state == IceProcessingState.COMPLETED) {
                RemoteEventLogger.getInstance().logStreamEvent(stream, com.norvanix.rels.event.SessionState.ICE_COMPLETE, state);
                try {
                    // ice4j starts its keep-alives itself once ICE completes.
                    initialize();
                } catch (StunSocketClosedException e) {
                    // A closed STUN socket here means the session is already stopping.
                    if (sessionLogger.isDebugEnabled()) {
                        sessionLogger.debug("Stun socket already close by stopping session " + getId());
                    }
                    stop();
                } catch (IOException e) {
                    sessionLogger.warn("Can not initialize session, message: " + e.getMessage());
                    stop();
                } catch (Exception e) {
                    // Other failures are only logged; the session is neither stopped nor marked
                    // initialized here.
                    sessionLogger.error(e.getMessage(), e);
                }
            } else if (state == IceProcessingState.FAILED) {
                RemoteEventLogger.getInstance().logStreamEvent(stream, com.norvanix.rels.event.SessionState.ICE_COMPLETE, state);
                try {
                    // The try surrounds the whole loop, so an exception from one listener skips
                    // the listeners after it.
                    for (SessionListener listener : getSessionEventListeners()) {
                        listener.onIceFailed(state == IceProcessingState.FAILED ? "Failed by ICE error" : "Failed by ICE keep alive");
                    }
                } catch (Exception e) {
                    sessionLogger.error(e.getMessage(), e);
                }
            }
        }

        private void stopTimeoutThread() {
            if (timeoutThread != null) {
                timeoutThread.interrupt();
                timeoutThread = null;
            }
        }

        private void startTimeoutThread() {
            // The null check stops a repeated RUNNING event from starting a second timer thread.
            if (timeoutThread == null) {
                timeoutThread = new Thread("IceTimeoutThread - " + sessionId) {
                    @Override
                    public void run() {
                        try {
                            int timeout = Settings.ICE_TIMEOUT.getValue();
                            // The setting is in seconds; for example 30 sleeps 30000 ms.
                            sleep(timeout * 1000);
                            // The state is read again after the sleep, so an agent that completed
                            // or failed meanwhile produces no timeout report.
                            if (iceAgent.getState() == IceProcessingState.RUNNING) {
                                try {
                                    for (SessionListener listener : getSessionEventListeners()) {
                                        listener.onIceFailed("Failed by ICE timeout");
                                    }
                                } catch (Exception e) {
                                    sessionLogger.error(e.getMessage(), e);
                                }
                            }
                        } catch (InterruptedException e) {
                            LOG.info("Ice timeout thread interrupted");
                        }
                    }
                };
                timeoutThread.start();
            }
        }
    }

    @Override
    public void preInitialize(MediaClient mediaClient,
                       String mediaProvider,
                       boolean isMSRP,
                       boolean isFlash,
                       SipUserAgent ua,
                       Codecs codecs,
                       RecordNameProvider recordable,
                       boolean positionEnabled,
                       boolean rtcpMuxa,
                       boolean useIce,
                       List<VideoStreamProfile> profiles) throws Exception {
        // preInitialize is allowed only from NEW, and state becomes PRE_INITIALIZED only after
        // everything below succeeded; on failure the state stays NEW.
        if (!state.equals(SessionState.NEW)) {
            // A second call, or a call after a failed attempt that somehow moved the state, is
            // rejected before anything is allocated.
            throw new SessionStateException("Failed to pre initialize session with state " + state);
        }
        this.recordable = recordable;
        int audioPort = 0;
        int videoPort = 0;
        try {
            // The license check comes first; if it throws, the catch below runs with both port
            // locals still 0, so nothing is released.
            Server.licenseManager.check();
            // Self-assignment; sessionId was already set by the constructor.
            this.sessionId = sessionId;
            this.mediaClient = mediaClient;
            this.mediaProvider = mediaProvider;
            // sessionLogger comes from the client, so every method that logs needs preInitialize
            // to have run first.
            this.sessionLogger = mediaClient.getWCSClient().getLogger(LOGGER_NAME);
            // A non-null SIP user agent marks the session as a SIP call, which isSipCall,
            // useAVGenerator and createSecondaryClientIfNeeded read.
            this.sipCallFlag = ua != null;
            // initRateStats passes sessionLogger to the sync monitors, so it must follow the
            // logger assignment above.
            initRateStats();
            // initRtpInBuffer checks mediaProvider, which was assigned just above.
            initRtpInBuffer();
            if (sessionLogger.isDebugEnabled()) {
                sessionLogger.debug("mediaProvider=" + mediaProvider);
            }
            // WebSocket players use the TCP relay path just like Flash.
            if (PlayerType.isWsPlayer(mediaProvider)) {
                isFlash = true;
            }
            // An MSRP session gets no audio or video sub-session and no ports, which is why later
            // methods test audioSession and videoSession for null.
            if (!isMSRP) {
                if (isFlash) {
                    // The third argument is false only when the client is an RTSP session.
                    tcpRelay = new TcpRelaySession(mediaClient.getWCSClient().getClient(), mediaClient.getWCSClient(), !(mediaClient.getWCSClient().getClient() instanceof RtspSession), Settings.VOW_WAIT_FOR_SYNC.getValue(), Settings.TCP_RELAY_PACKETIZATION2.getValue());
                    tcpRelaySessionCount.incrementAndGet();
                } else if (PlayerType.isMse(mediaProvider)) {
                    avccRelay = new CustomAvccRelay(mediaClient.getWCSClient().getClient(), mediaClient.getWCSClient());
                    avccRelaySessionCount.incrementAndGet();
                }
                // Ports are allocated audio first, then video. The locals stay 0 until allocation
                // succeeds, so the catch block releases only ports actually taken.
                audioPort = allocatePort();
                if (sessionLogger.isDebugEnabled()) {
                    sessionLogger.debug("MediaSession: " + sessionId + ". Acquired audioPort: " + audioPort);
                }
                audioSession = new AudioSession(this, audioPort, positionEnabled, rtcpMuxa, codecs);
                videoPort = allocatePort();
                if (sessionLogger.isDebugEnabled()) {
                    sessionLogger.debug("MediaSession: " + sessionId + ". Acquired videoPort: " + videoPort);
                }
                videoSession = new VideoSession(this, videoPort, positionEnabled, rtcpMuxa, codecs, -1);
                // Built from incoming video statistics, so it exists only for non-MSRP sessions;
                // receivedSendBitrateStat and getStreamQualityInfo depend on it.
                streamStats = new QualityEstimator(videoSession.getIncomingVideoStatistics());
            } else {
                if (sessionLogger.isDebugEnabled()) {
                    sessionLogger.debug("MSRP Session");
                }
                msrpSession = new MsrpSession(this, null);
                msrpSink = new SipMsrpChannel(ua);
                msrpSession.setChannel(msrpSink);
            }
            metricRecorder = new MetricRecorder(this);
            // stream may still be null here if setStream has not run; setStream later pushes the
            // stream into the synchronizer as well.
            synchronization = new SessionSynchronizer(mediaClient, stream);
            this.codecs = codecs;
            assert (this.codecs != null);
            // Whether an ICE agent exists decides isRtc and whether streamers start immediately or
            // after ICE completes.
            if (useIce) {
                createIceAgent();
            }
            if (Settings.AV_PACED_SENDER.getValue()) {
                outputPacer = new AvPacer<>(mediaClient);
            }
        } catch (Throwable e) {
            LOG.error("Failed to construct media session " + sessionId + " with error ", e);
            if (e.getCause() != null) {
                LOG.error("Cause", e.getCause());
            }
            if (audioPort > 0) {
                releasePort(audioPort);
            }
            if (videoPort > 0) {
                releasePort(videoPort);
            }
            // Any Throwable is rethrown after cleanup; relay counters incremented above are not
            // decremented on this path.
            throw e;
        }
        state = SessionState.PRE_INITIALIZED;
    }

    /**
     * Both monitors are tied to the session id and logger; each limiter throttles how often
     * VIDEO_STATS events are sent for its direction.
     */
    private void initRateStats() {
        this.inboundSync = new AvSyncMonitor(getId(), sessionLogger);
        this.outboundSync = new AvSyncMonitor(getId(), sessionLogger);
        this.inboundRateLimiter = new SampleCounter(Settings.INBOUND_VIDEO_RATE_STAT_RELS_THROTTLE.getValue());
        // Each limiter is ticked once at creation; its later tick() result gates how often video
        // stats are sent to the remote event log.
        this.inboundRateLimiter.tick();
        this.outboundRateLimiter = new SampleCounter(Settings.OUTBOUND_VIDEO_RATE_STAT_RELS_THROTTLE.getValue());
        this.outboundRateLimiter.tick();
    }

    /**
     * Despite its name, this clears remoteSdp only when debug logging is on, logging it once
     * first; with debug off the SDP text is kept.
     */
    private void clearRemoteSdp() {
        if (remoteSdp != null && sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("setRemoteSdp: " + remoteSdp);
            remoteSdp = null;
        }
    }

    /**
     * Returns 0 before preInitialize has created the inbound monitor.
     */
    @Override
    public int getSynchronizationDeviation() {
        if (inboundSync != null) {
            return inboundSync.getDrift();
        }
        return 0;
    }

    /**
     * Per-packet callback; it assumes preInitialize created inboundSync, audioSession and
     * metricRecorder.
     */
    @Override
    public void onIncomingAudio(AudioDataChunk chunk) {
        clearRemoteSdp();
        inboundSync.updateAudio(chunk.sync);
        audioSession.feedSessionMetrics(chunk);
        metricRecorder.record(PacketDirection.INBOUND);
        relaxLoggerLevelIfNeeded();
    }

    @Override
    public void onOutgoingAudio(AudioDataChunk chunk) {
        clearRemoteSdp();
        outboundSync.updateAudio(chunk.sync);
        audioSession.feedAudioMetrics(chunk);
        metricRecorder.record(PacketDirection.OUTBOUND);
        relaxLoggerLevelIfNeeded();
    }

    /**
     * Per-packet callback for received video; the sync monitor is updated before the video session
     * sees the packet.
     */
    @Override
    public void onIncomingVideo(AbstractDepacketizer depacketizer) {
        clearRemoteSdp();

        inboundSync.updateVideo(depacketizer);
        videoSession.onIncomingPacket(depacketizer);

        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("Incoming video " + depacketizer.getSeqNumber());
        }

        // Only WebRTC sessions send periodic rate reports; the throttled event below is
        // independent of that check.
        checkVideoRate(PacketDirection.INBOUND, inboundRateStatInterval);
        // tick returns true when the throttle lets this packet trigger a remote event log entry.
        if (inboundRateLimiter.tick()) {
            RemoteEventLogger.getInstance().logStreamEvent(stream, com.norvanix.rels.event.SessionState.VIDEO_STATS, PacketDirection.INBOUND + " " + buildVideoRateStat(PacketDirection.INBOUND));
        }

        metricRecorder.record(PacketDirection.INBOUND);
        relaxLoggerLevelIfNeeded();
    }

    @Override
    public void onOutgoingVideo(AbstractDepacketizer depacketizer) {
        clearRemoteSdp();

        outboundSync.updateVideo(depacketizer);
        videoSession.onOutgoingPacket(depacketizer);

        checkVideoRate(PacketDirection.OUTBOUND, outboundRateStatInterval);
        if (outboundRateLimiter.tick()) {
            RemoteEventLogger.getInstance().logStreamEvent(stream, com.norvanix.rels.event.SessionState.VIDEO_STATS, PacketDirection.OUTBOUND +  " " + buildVideoRateStat(PacketDirection.OUTBOUND));
        }

        metricRecorder.record(PacketDirection.OUTBOUND);
        relaxLoggerLevelIfNeeded();
    }


    /**
     * Sends a rate report to the client's callback handler at most once per interval. Example:
     * interval 5000, rateTimestamp 10000 and a packet at 15001 give 15001 - 5000 = 10001 > 10000,
     * so a report is sent and rateTimestamp becomes 15000.
     */
    private void checkVideoRate(final PacketDirection direction, final int interval) {
        // Sessions from any other provider return before touching the rate timestamps.
        if (!mediaProvider.equals("WebRTC")) {
            return;
        }
        long curTime = System.currentTimeMillis();
        if (rateTimestamp == 0) {
            rateTimestamp = curTime;
        }
        if (rateStartTime == 0) {
            rateStartTime = curTime;
        }

        // Fires at most once per interval; rateTimestamp advances by whole intervals rather than
        // jumping to now, so after a gap several later packets each emit a report until it catches
        // up. An interval of 0 or less disables the reports.
        if (interval > 0 && curTime - interval > rateTimestamp) {
            // The count is read before the report is built, and lastBitrate is updated only
            // afterwards, so the report uses the previous report's count as its baseline.
            long bitrate = getBitrateBytes(direction);
            rateTimestamp += interval;
            VideoRateStat rateStat = buildVideoRateStat(direction);
            CallbackHandler handler = mediaClient.getWCSClient().getCallbackHandler();
            if (direction.equals(PacketDirection.OUTBOUND)) {
                handler.notifyOutboundVideoRate(rateStat);
            } else {
                handler.notifyInboundVideoRate(rateStat);
            }
            if (sessionLogger.isDebugEnabled()) {
                sessionLogger.debug("Send " + direction + " bitrate " + rateStat.getVideoRate());
            }
            // lastBitrate holds the cumulative bit count of this report.
            lastBitrate = bitrate;
        }
    }

    /**
     * Also called for the throttled VIDEO_STATS events, which do not update lastBitrate, so those
     * events show the bits since the last periodic report.
     */
    private VideoRateStat buildVideoRateStat(final PacketDirection direction) {
        final VideoStats stats = (direction.equals(PacketDirection.OUTBOUND)) ? videoSession.getOutgoingVideoStatistics() : videoSession.getIncomingVideoStatistics();
        // Total bytes times 8 is a cumulative bit count, for example 125000 bytes gives 1000000
        // bits; the reported rate is that count minus lastBitrate, the count of the last periodic
        // report.
        final long bitrate = stats.getTotalBytes() * 8;
        // Cast to int; the difference in bits since the last report, for example 1500000 - 1000000
        // = 500000.
        VideoRateStat rateStat = new VideoRateStat(sessionId, (int) (bitrate - lastBitrate));

        Map<String, Number> statistics = stats.getMetricValues();
        // These metric entries are unboxed without null checks, so each metric must already be
        // present in the statistics map.
        rateStat.setFps(statistics.get(MetricType.VIDEO_FPS.name()).intValue());
        rateStat.setNack(statistics.get(MetricType.VIDEO_NACK.name()).longValue());
        rateStat.setPli(statistics.get(MetricType.VIDEO_PLI.name()).longValue());
        rateStat.setLostPackets(statistics.get(MetricType.VIDEO_LOST.name()).intValue());
        rateStat.setWidth(statistics.get(MetricType.VIDEO_WIDTH.name()).intValue());
        rateStat.setHeight(statistics.get(MetricType.VIDEO_HEIGHT.name()).intValue());

        return rateStat;
    }

    /**
     * Feeds the quality estimator built in preInitialize; for an MSRP session that estimator does
     * not exist.
     */
    @Override
    public void receivedSendBitrateStat(int sndKbs) {
        streamStats.update(sndKbs);
    }

    private long getBitrateBytes(final PacketDirection direction) {
        long bitrate;
        if (direction.equals(PacketDirection.OUTBOUND)) {
            bitrate = videoSession.getOutgoingVideoStatistics().getTotalBytes() * 8;
        } else {
            bitrate = videoSession.getIncomingVideoStatistics().getTotalBytes() * 8;
        }
        return bitrate;
    }

    /**
     * Combines the estimator's smoothed rate, delay and quality level with the incoming fps; the
     * loss field is taken from the NACK metric.
     */
    @Override
    public StreamInfo getStreamQualityInfo() {
        Map<String, Number> incomingStats = videoSession.getIncomingVideoStatistics().getMetricValues();
        String name = stream.getName();
        // The smoothed values are truncated to int, for example 1234.9 becomes 1234.
        int rate = (int) streamStats.getSmoothedRate();
        int delay = (int) streamStats.getSmoothedDelay();
        QualityLevel level = streamStats.getQuality();
        int fps = incomingStats.get(MetricType.VIDEO_FPS.name()).intValue();
        int loss = incomingStats.get(MetricType.VIDEO_NACK.name()).intValue();
        return new StreamInfo(name, rate, delay, level, fps, loss);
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
    public Codecs getCodecs() {
        return codecs;
    }

    /**
     * Builds this side's SDP: session-level fields, an optional BUNDLE group, audio and video
     * m-lines in the order the peer used, an MSRP m-line and MSE port rejection, then stores it
     * and counts it toward the SDP pairing.
     */
    @Override
    public SessionDescription createLocalSdp(AnswerDescriptionConfig configA,
                                             MediaDescriptionConfig configV,
                                             OfferDescriptionConfig config) throws ProtocolException, IOException, PortAllocationException {
        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("createLocalSDP sdpStateA: " + configA.getSdpState() + " sdpStateV: " +
                    (configV != null ? configV.getSdpState() : "no video") + " isControlling:" + configA.isControlling());
        }
        // The role comes from the audio config and decides the BUNDLE case below and where audio
        // codecs are checked.
        controlling = configA.isControlling();
        SessionDescription localDescription;
        Connection connection;
        try {
            localDescription = SdpFactory.getInstance().createSessionDescription();
            localDescription.setVersion(SdpFactory.getInstance().createVersion(0));
            // The origin's session id is 0 and its version is the current time in milliseconds, so
            // each new description gets a new version.
            localDescription.setOrigin(SdpFactory.getInstance().createOrigin(
                    "Norvanix", 0, new Date().getTime(), "IN", "IP4",
                    SoftphoneFactory.getExternalInetAddress().getHostAddress()));
            addBandwidthAttributes(localDescription);
            SessionName sessionName = SdpFactory.getInstance().createSessionName(Settings.USER_AGENT.getValue());
            localDescription.setSessionName(sessionName);
            connection = SdpFactory.getInstance().createConnection(SoftphoneFactory.getExternalInetAddress().getHostAddress());
            localDescription.setConnection(connection);
            Time time = SdpFactory.getInstance().createTime();
            // A single time description with the factory defaults.
            Vector<Time> times = new Vector<Time>();
            times.add(time);
            localDescription.setTimeDescriptions(times);
        } catch (Exception e) {
            throw new ProtocolException("Can not create localSdp", e);
        }

        Vector<MediaDescription> mediaDescriptions = new Vector<MediaDescription>();
        Vector<Attribute> attributes = new Vector<Attribute>();

        // The group line is written when the remote side offered BUNDLE or, when this side is the
        // offerer, when bundling is allowed. Inactive media with a bound session are left out of
        // the group. An MSRP-only session has no RTP media to group.
        if (audioSession != null && (isBundle() || (bundleRequested && controlling))) {
            // Starts the group value as "BUNDLE"; each included mid is appended after a space, for
            // example "BUNDLE 0 1".
            String bundleGroups = "bundle".toUpperCase();
            // Audio is left out when its config has a bound session and is marked inactive.
            if (!(configA.getSession() != null && configA.isSdpInactive())) {
                // After a remote SDP was applied the mid from the media processor is used; before
                // that, the session's own media stream identification.
                if (audioSession.getMediaProcessor() != null) {
                    bundleGroups += ' ' + audioSession.getMediaProcessor().getMid();
                } else if (!configA.getSdpState().equals(SdpDirection.inactive)) {
                    bundleGroups += ' ' + audioSession.getMediaStreamIdentification();
                }
            }
            // configV is dereferenced here without a null check, although the debug line above
            // treats null as "no video"; the bundle path therefore assumes video config is
            // present.
            if (!(configV.getSession() != null && configV.isSdpInactive())) {
                if (videoSession.getMediaProcessor() != null) {
                    bundleGroups += ' ' + videoSession.getMediaProcessor().getMid();
                } else if (!configV.getSdpState().equals(SdpDirection.inactive)) {
                    bundleGroups += ' ' + videoSession.getMediaStreamIdentification();
                }
            }
            // The group goes into the session-level attribute list; if it cannot be built, only a
            // warning is logged and the SDP is sent without it.
            AttributeField group = new AttributeField();
            try {
                group.setName("group");
                group.setValue(bundleGroups);
                attributes.add(group);
            } catch (SdpException e) {
                sessionLogger.warn("Failed to add group attribute. " + e.getMessage());
                if (sessionLogger.isDebugEnabled()) {
                    sessionLogger.debug("Stack", e);
                }
            }
        }

        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("createLocalSdp audioSession: " + audioSession + " videoSession:" + videoSession + " id:" + sessionId);
        }
        // With no remote SDP yet (this side offers), audio then video is the fixed order;
        // otherwise m-lines follow remoteMediaTypes so the answer mirrors the offer's order.
        if (remoteMediaTypes.isEmpty()) {
            addAudioMediaDescription(mediaDescriptions, connection, configA);
            addVideoMediaDescription(mediaDescriptions, connection, configV);
        } else {
            for (String mediaType : remoteMediaTypes) {
                if (isAudioType(mediaType)) {
                    addAudioMediaDescription(mediaDescriptions, connection, configA);
                } else if (isVideoType(mediaType)) {
                    addVideoMediaDescription(mediaDescriptions, connection, configV);
                } else {
                    sessionLogger.warn("Unknown media type in remote types " + mediaType);
                }
            }
        }

        // The MSRP m-line, when present, always follows the audio and video m-lines and uses the
        // same connection.
        if (msrpSession != null) {
            MediaDescription msrp = msrpSession.getMediaDescription(connection, config);
            if (msrp != null) {
                try {
                    msrp.setConnection(connection);
                } catch (SdpException e) {
                    throw new ProtocolException("Can not set msrp connection", e);
                }
                mediaDescriptions.add(msrp);
            }
        }
        
        // For an MSE player, an m-line whose source session is absent, or is a Flash publisher
        // without that media and is not RTSP media, gets port 0, which rejects that media in SDP;
        // if every line is rejected, only an error is logged and the SDP is still returned.
        if (stream != null && PlayerType.isMse(mediaProvider)) {
            boolean hasMedia = false;
            try {
                for (MediaDescription description : mediaDescriptions) {
                    String type = description.getMedia().getMediaType();
                    boolean mediaEnabled = true;

                    switch (type) {
                        case "audio":
                            // A null source session means there is no media to feed this m-line,
                            // so it is rejected.
                            MediaStreamSession streamSession = configA.getSession();
                            if (streamSession == null) {
                                mediaEnabled = false;
                            } else if (!streamSession.getMediaSession().hasAudio() && PlayerType.isFlash(streamSession.getMediaSession().getMediaProvider()) &&
                                    !streamSession.getMediaSession().getMediaClient().getMediaConfig().getClientConfig().isRtspMedia()) {
                                mediaEnabled = false;
                            }
                            if (!mediaEnabled) {
                                if (sessionLogger.isDebugEnabled()) {
                                    sessionLogger.debug("Set audio port to 0 for MSE provider");
                                }
                                description.getMedia().setMediaPort(0);
                            } else {
                                hasMedia = true;
                            }
                            break;
                        case "video":
                            streamSession = configV.getSession();
                            if (streamSession == null) {
                                mediaEnabled = false;
                            } else if (!streamSession.getMediaSession().hasVideo() && PlayerType.isFlash(streamSession.getMediaSession().getMediaProvider()) &&
                                    !streamSession.getMediaSession().getMediaClient().getMediaConfig().getClientConfig().isRtspMedia()) {
                                mediaEnabled = false;
                            }
                            if (!mediaEnabled) {
                                if (sessionLogger.isDebugEnabled()) {
                                    sessionLogger.debug("Set video port to 0 for MSE provider");
                                }
                                description.getMedia().setMediaPort(0);
                            } else {
                                hasMedia = true;
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                sessionLogger.error("Failed to prepare local sdp for MSE provider", e);
            }
            if (!hasMedia) {
                sessionLogger.error("Failed to prepare sdp for MSE provider");
            }
        }

        // Replaces the session-level attribute list with the group list built above, which may be
        // empty.
        try {
            localDescription.setAttributes(attributes);
            localDescription.setMediaDescriptions(mediaDescriptions);
        } catch (Exception e) {
            throw new ProtocolException("Can not set mediaDescriptions", e);
        }
        // Stored before initSessionAndPlayers, which logs it and which setRemoteSDP's SdpProcessor
        // later receives.
        localSessionDescription = localDescription;
        // initSessionAndPlayers also counts toward the two-SDP pairing in startConnectivity, so it
        // must run once per local description.
        initSessionAndPlayers();
        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("localSdp:\n" + localDescription);
        }
        return localDescription;
    }

    /**
     * Integer division truncates b=AS, so 2500500 bps gives 2500 kbps while b=TIAS keeps 2500500.
     */
    private void addBandwidthAttributes(SessionDescription descr) throws SdpException {
        // Bandwidth lines are added only when a positive setting is present and the stream is
        // published: b=AS takes kbps (for example 2000000 bps becomes 2000) and b=TIAS takes bps.
        if (Settings.WEBRTC_SDP_BANDWIDTH_BPS.getValue() > 0 && stream != null && stream.isPublished()) {
            Vector<BandwidthField> bandwidths = new Vector<>();
            BandwidthField b1 = new BandwidthField();
            b1.setBwtype("AS");
            b1.setBandwidth(Settings.WEBRTC_SDP_BANDWIDTH_BPS.getValue() / 1000);
            BandwidthField b2 = new BandwidthField();
            b2.setBwtype("TIAS");
            b2.setBandwidth(Settings.WEBRTC_SDP_BANDWIDTH_BPS.getValue().intValue());
            bandwidths.add(b1);
            bandwidths.add(b2);
            descr.setBandwidths(bandwidths);
        }
    }

    /**
     * Any exception, including one from codec checking, becomes a ProtocolException; a session
     * that produces no description adds no m-line.
     */
    private void addAudioMediaDescription(Vector<MediaDescription> mediaDescriptions, Connection connection, AnswerDescriptionConfig config) throws ProtocolException {
        MediaDescription audio = null;
        if (audioSession != null) {
            try {
                audio = audioSession.getMediaDescription(connection, config);
                if (audio != null) {
                    // On the controlling side codecs were already checked against the remote
                    // answer in setRemoteSDP; the second argument tells whether a source session
                    // is bound.
                    if (!controlling) {
                        audioSession.checkCodecs(audio, config.getSession() != null);
                    }
                    mediaDescriptions.add(audio);
                }
            } catch (Exception e) {
                throw new ProtocolException("Can not get audio SDP", e);
            }
        }
    }

    /**
     * Unlike audio, errors here propagate as they are, and no codec check runs for video.
     */
    private void addVideoMediaDescription(Vector<MediaDescription> mediaDescriptions, Connection connection, MediaDescriptionConfig config) throws IOException {
        if (videoSession != null) {
            MediaDescription video = videoSession.getMediaDescription(connection, config);
            if (video != null) {
                mediaDescriptions.add(video);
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

    /**
     * True when the remote s= line equals the USER_AGENT setting, the same value createLocalSdp
     * writes as its own session name; false on parse failure or before a remote SDP.
     */
    @Override
    public boolean isWCSCall() {
        String ua = Settings.USER_AGENT.getValue();
        boolean isWCS = false;
        if (sessionDescription != null) {
            try {
                isWCS = ( ua != null && ua.equals(sessionDescription.getSessionName().getValue()));
            } catch (SdpParseException e) {
                sessionLogger.warn("isWCSCall Can't parse sdp user_agent!");
            }
        } else {
            sessionLogger.warn("isWCSCall Session description is unavailable!");
        }
        return isWCS;
    }

    /**
     * Only SIP calls qualify. "all" enables it for every peer; otherwise each comma-separated
     * entry is matched as a substring of the remote session name, for example entries "Alpha,Beta"
     * match a name "Beta 2.1". Entries are not trimmed, so "Alpha, Beta" looks for " Beta".
     */
    @Override
    public boolean useAVGenerator() {

        if (!isSipCall()) {
            return false;
        }
        if ("all".equals(getGenerateAvForUa())) {
            return true;
        }
        if (sessionDescription != null && sessionDescription.getSessionName() != null) {
            try {
                String ua = sessionDescription.getSessionName().getValue();
                return getAvGenerateUaList().stream().anyMatch(value -> ua.contains(value));
            } catch (SdpParseException e) {
                sessionLogger.warn("isWCSCall Can't parse sdp user_agent!");
            }
        } else {
            sessionLogger.warn("useAVGenerator Session description is unavailable!");
        }
        return false;
    }

    /**
     * An empty or null setting gives an empty list, so only the "all" case can enable the
     * generator then.
     */
    private List<String> getAvGenerateUaList() {
        List<String> result = new ArrayList<>();
        String avGenerateUaList = getGenerateAvForUa();
        try {
            if (!Strings.isNullOrEmpty(avGenerateUaList)) {
                result = Arrays.asList(avGenerateUaList.split(","));
            }
        } catch (Exception e) {
            sessionLogger.error("Can't parse generate_av_for_ua string: " + avGenerateUaList);
        }
        return result;
    }

    /**
     * Read on every call, so a settings change applies to the next check.
     */
    private String getGenerateAvForUa() {
        return Settings.GENERATE_AV_FOR_UA.getValue();
    }

    /**
     * Applies an offer or answer: parses it, records session attributes and the BUNDLE flag, hands
     * each audio or video m-line to an SdpProcessor and the ICE setup, fixes the audio direction,
     * then calls initStreamers, which counts toward the SDP pairing. Returns the codecs of all
     * processed m-lines in order.
     */
    @Override
    public synchronized List<Codec> setRemoteSDP(final String sdp, boolean isControlling, boolean isReinvite) throws ParseException, SdpException, MediaException, IOException, PortAllocationException {
        // The raw text is kept only so clearRemoteSdp can log it; the parsed form below is what
        // the rest of the class uses.
        this.remoteSdp = sdp;
        RemoteEventLogger.getInstance().logStreamEvent(stream, com.norvanix.rels.event.SessionState.REMOTE_SDP_RECEIVED, sdp);
        clearRemoteSdp();
        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("isReInvite: " + isReinvite + " isControlling: " + isControlling + " agent: " + iceAgent);
        }
        this.controlling = isControlling;
        // The ICE role follows the caller's flag on every offer or answer, including re-invites.
        if (iceAgent != null) {
            setIceControlling(isControlling);
        }
        sessionDescription = new SDPAnnounceParser(sdp).parse();
        // getMediaDescriptions(false) returns null rather than an empty vector when there are no
        // m-lines; a description with no m-lines is rejected.
        if (sessionDescription.getMediaDescriptions(false) == null) {
            throw new SdpException("SDP does not contain media description");
        }
        if (sessionDescription.getConnection() != null) {
            // Only the session-level connection is read here; it is passed to each SdpProcessor as
            // the remote host.
            this.remoteHostAddress = sessionDescription.getConnection().getAddress();
        }
        List<Codec> sdpCodecs = new ArrayList<Codec>();
        for (AttributeField sessionDescriptionAttribute : (Vector<AttributeField>)sessionDescription.getAttributes(true)) {
            if (sessionDescriptionAttribute != null && sessionDescriptionAttribute.getAttribute() != null) {
                String name = sessionDescriptionAttribute.getAttribute().getName();
                String value = sessionDescriptionAttribute.getAttribute().getValue();
                if (sessionLogger.isDebugEnabled()) {
                    sessionLogger.debug("setRemoteSDP sessionDescriptionAttribute: " + name + " " + value);
                }
                this.attributes.put(name, value);
                // Any a=group whose value starts with "BUNDLE" turns bundle on, but only when
                // bundling is allowed by both RTP_BUNDLE and ICE_TRANSPORT_NEW; otherwise bundle
                // is set to false.
                if (sessionDescriptionAttribute.getAttribute().getKey().equalsIgnoreCase("group")) {
                    if (sessionDescriptionAttribute.getAttribute().getValue().startsWith("bundle".toUpperCase())) {
                        bundle = rtpBundleEnabled;
                    }
                }
            }
        }
        // Remote media types are rebuilt for every offer or answer; the order of first appearance
        // is later used by createLocalSdp to answer m-lines in the same order, as SDP offer/answer
        // requires.
        remoteMediaTypes.clear();
        boolean hasMedia = false;
        for (MediaDescription description : (Vector<MediaDescription>)sessionDescription.getMediaDescriptions(false)) {
            // The ICE credential check runs before the type filter, so even an unsupported m-line
            // must carry ICE credentials when an agent exists.
            checkIceAttributes(description);
            String mediaType = description.getMedia().getMediaType();
            if (!isAudioType(mediaType) && !isVideoType(mediaType)) {
                LOG.warn("Skip unsupported media type " + mediaType);
                continue;
            } else if (remoteMediaTypes.contains(mediaType)) {
                if (sessionLogger.isDebugEnabled()) {
                    sessionLogger.debug("Skip next media type entry " + mediaType);
                }
                continue;
            } else {
                remoteMediaTypes.add(mediaType);
                if (sessionLogger.isDebugEnabled()) {
                    sessionLogger.debug("setRemoteSDP mediaDescriptionType " + mediaType);
                }
            }

            // localSessionDescription is still null when the remote SDP arrives before this side's
            // description was built.
            SdpMediaInfo mediaProcessor = new SdpProcessor(this, description, localSessionDescription, attributes, isReinvite,
                    stream != null ? stream.getCvoExtension() : false,
                    codecs);
            mediaProcessor.process(remoteHostAddress, isRtc());
            addMediaStreams(sdpCodecs, mediaType, mediaProcessor);
            // hasMedia only tracks audio: with no audio m-line, the audio session is made inactive
            // and creates no transport, so a video-only offer does not open an audio socket.
            if (isAudioType(mediaType)) {
                hasMedia = true;
            }

            // Codec checking on the controlling side runs against the remote answer; on the
            // controlled side it runs in addAudioMediaDescription against the local answer.
            if (audioSession != null && isAudioType(mediaType) && controlling) {
                audioSession.checkCodecs(description, false);
            }
        }
        if (audioSession != null) {
            if (!hasMedia) {
                audioSession.setRemoteSdpState(SdpDirection.inactive);
                audioSession.setSupressTransportCreation(true);
            }
            // The audio session derives its direction from what was processed; re-invites are
            // flagged so it can treat them differently.
            audioSession.detectSdpState(isReinvite);
        }
        if (videoSession != null) {
            videoSession.detectSdpState();
        }
        // This is one of the two calls that startConnectivity pairs.
        initStreamers();
        return sdpCodecs;
    }

    /**
     * Binds the processor to the matching sub-session, collects its codecs and, with ICE, creates,
     * reuses or removes the ICE stream for this m-line. The local stream variable shadows the
     * stream field.
     */
    protected void addMediaStreams(List<Codec> sdpCodecs, String mediaType, SdpMediaInfo mediaProcessor) throws ParseException, SdpException, IOException {
        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("setRemoteSdpStreams mediaType: " + mediaType + " remoteCodecs: " + mediaProcessor.getCodecs());
        }
        IceMediaStream stream = null;
        if (isAudioType(mediaType)) {
            audioSession.setMediaProcessor(mediaProcessor);
        }
        if (isVideoType(mediaType)) {
            videoSession.setMediaProcessor(mediaProcessor);
        }
        if (isMessageType(mediaType)) {
            msrpSession.setMediaProcessor(mediaProcessor);
        }
        // Codecs are appended in m-line order and returned by setRemoteSDP.
        addCodecs(sdpCodecs, mediaProcessor);
        if (iceAgent != null) {
            // Stays null for a message m-line, so an ICE stream for MSRP is removed below rather
            // than created.
            MediaStreamSession mediaSessionStream = null;
            if (isAudioType(mediaType)) {
                mediaSessionStream = getAudioSession();
            }
            if (isVideoType(mediaType)) {
                mediaSessionStream = getVideoSession();
            }

            // Bundle handling: a controlled side (not controlling) drops the separate audio and
            // video ICE streams because it uses the single "bundle" stream created in
            // getOrCreateIceMediaStream. The controlling side keeps the first existing stream and
            // redirects this media type to it, so all m-lines share one ICE stream.
            if (bundle) {
                boolean removeAudio = !controlling;
                IceMediaStream audioStream = iceAgent.getStream("audio");
                if (audioStream != null) {
                    if (removeAudio) {
                        iceAgent.removeStream(audioStream);
                    } else {
                        // From here on, any video stream is removed, so on the controlling side
                        // audio remains the only transport when both exist.
                        removeAudio = true;
                        if (!mediaProcessor.isSkipMedia()) {
                            mediaType = "audio";
                        }
                    }
                }
                IceMediaStream videoStream = iceAgent.getStream("video");
                if (videoStream != null) {
                    if (removeAudio) {
                        iceAgent.removeStream(videoStream);
                    } else {
                        mediaType = "video";
                    }
                }
            }
            // Skipped media, or a type with no matching session (for example "message"), must not
            // leave an ICE stream behind, or connectivity checks would wait on a component nobody
            // feeds.
            if (mediaProcessor.isSkipMedia() || mediaSessionStream == null) {
                IceMediaStream mediaStream = iceAgent.getStream(mediaType);
                if (mediaStream != null) {
                    iceAgent.removeStream(mediaStream);
                }
            } else {
                stream = getOrCreateIceMediaStream(mediaType, mediaProcessor);
                // An inactive m-line without candidates gets no ICE stream: it is created and then
                // removed immediately, so it does not stall ICE completion.
                if (SdpDirection.inactive.equals(mediaProcessor.getSdpState()) &&
                        mediaProcessor.getCandidates().size() == 0) {
                    iceAgent.removeStream(stream);
                } else {
                    mediaSessionStream.setIceMediaStream(stream);
                    parseCandidates(mediaProcessor, stream);
                }
            }
        }
    }

    protected boolean isMessageType(String mediaType) {
        return "message".equals(mediaType);
    }

    protected boolean isVideoType(String mediaType) {
        return "video".equals(mediaType);
    }

    protected boolean isAudioType(String mediaType) {
        return "audio".equals(mediaType);
    }

    protected void addCodecs(List<Codec> sdpCodecs, SdpMediaInfo mediaProcessor) {
        sdpCodecs.addAll(mediaProcessor.getCodecs());
    }

    /**
     * Without ICE the streamers start here; with ICE they start in initialize once ICE has
     * completed.
     */
    protected void initStreamers() throws PortAllocationException, IOException {
        if (isTerminated()) {
            return;
        }

        if (iceAgent == null) {
            if (audioSession != null) {
                audioSession.initStreamer(controlling);
            }
            if (videoSession != null) {
                videoSession.initStreamer(controlling);
            }
        }
        startConnectivity();
    }

    /**
     * Runs after createLocalSdp; without ICE it builds players and any secondary client now, and
     * with ICE it leaves that to initialize.
     */
    protected void initSessionAndPlayers() throws PortAllocationException, IOException {
        // The event is logged before the terminated check, so even a terminated session records
        // that a local SDP was created.
        RemoteEventLogger.getInstance().logStreamEvent(stream, com.norvanix.rels.event.SessionState.LOCAL_SDP_CREATED, localSessionDescription.toString());
        if (isTerminated()) {
            return;
        }
        if (iceAgent == null) {

            if (audioSession != null) {
                audioSession.initSessionAndPlayer(true);
            }
            if (videoSession != null) {
                videoSession.initSessionAndPlayer(true);
            }
            createSecondaryClientIfNeeded();
        }
        startConnectivity();
    }

    protected final void startConnectivity() throws PortAllocationException, IOException {
        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("startConnectivityEstablishment counter " + connectivityCounter);
        }
        inProgress = true;
        connectivityCounter++;
        // startConnectivity runs once after the local SDP is built and once after the remote SDP
        // is applied, in either order; only every second call (counter 2, 4, ...) goes on to
        // onSecondSdpReceived, so both descriptions exist before ICE or plain initialization
        // starts. An extra call to initSessionAndPlayers or initStreamers shifts this pairing.
        if (connectivityCounter % 2 == 0) {
            onSecondSdpReceived();
        }
    }

    /**
     * Without ICE, initialize runs directly on the calling thread; with ICE, initialize is reached
     * later from IceStateListener when the agent reports COMPLETED.
     */
    @Override
    public void onSecondSdpReceived() throws PortAllocationException, IOException {
        if (iceAgent == null) {
            if (PlayerType.isMse(mediaProvider)) {
                // An MSE session is registered with its client before initialize, so the client
                // can route media to it.
                mediaClient.getWCSClient().setWsMediaSession(this);
            }
            initialize();
        } else {
            iceAgent.startConnectivityEstablishment();
        }
    }

    /**
     * With bundle, one STUN socket carries both media. Whichever session's port differs from that
     * socket's port is returned to the pool and marked -1. If audio and video ended up with
     * different first components, they are not actually sharing a socket and nothing is released.
     */
    private void releaseBundlePorts() {
        // Example: audio allocated 30000, video 30002 and the shared socket bound to 30000, so
        // 30002 goes back to the pool and video's port becomes -1.
        if (isBundle()) {
            Component iceComponent;
            // When only one sub-session has an ICE stream, that stream's first component owns the
            // shared socket.
            if (audioSession.iceMediaStream == null) {
                iceComponent = videoSession.getIceComponent(0);
            } else if (videoSession.iceMediaStream == null) {
                iceComponent = audioSession.getIceComponent(0);
            } else {
                iceComponent = audioSession.getIceComponent(0);
                if (!iceComponent.equals(videoSession.getIceComponent(0))) {
                    return;
                }
            }
            InetSocketAddress socketAddress = (InetSocketAddress) iceComponent.getStunSocket().getLocalAddress();
            int port = socketAddress.getPort();
            if (audioSession.localPort != port) {
                if (sessionLogger.isDebugEnabled()) {
                    sessionLogger.debug("Released audio port: " + audioSession.localPort);
                }
                releasePort(audioSession.localPort);
                audioSession.localPort = -1;
            }
            if (videoSession.localPort != port) {
                if (sessionLogger.isDebugEnabled()) {
                    sessionLogger.debug("Released video port: " + videoSession.localPort);
                }
                releasePort(videoSession.localPort);
                videoSession.localPort = -1;
            }
        }
    }

    /**
     * Runs at most once per session: initialized and terminated both short-circuit, and it is
     * synchronized because the ICE state listener thread and onSecondSdpReceived can both reach
     * it. Returns true only on the call that actually performed initialization.
     */
    protected synchronized boolean initialize() throws PortAllocationException, IOException {
        if (initialized || isTerminated()) {
            return false;
        }
        if (iceAgent != null) {
            sessionLogger.info("Init RtcMediaSession " + sessionId + " bundle " + isBundle());
            boolean initVideo = false;
            // Bundle ports are released before the sessions build players and streamers, so that a
            // session whose allocated port is not the one the shared bundle socket is bound to
            // does not keep a port it never uses.
            releaseBundlePorts();
            // Counted once here, because initialize runs only once; the count is the number of
            // audio and video sessions that are not inactive, from 0 to 2.
            countActiveComponents();

            // An inactive audio session gets no player, streamer or transport at all.
            if (audioSession != null && !SdpDirection.inactive.equals(audioSession.getSdpState())) {
                sessionLogger.info("init audioSession " + audioSession.getId());
                audioSession.initSessionAndPlayer(true);
                audioSession.initStreamer(controlling);
                // True once audio built its transport, which lets video skip creating a second one
                // under bundle.
                initVideo = !audioSession.isSupressTransportCreation();
            }
            if (videoSession != null && !SdpDirection.inactive.equals(videoSession.getSdpState())) {
                sessionLogger.info("init videoSession " + videoSession.getId());
                // With bundle, when audio already created the shared transport, video must not
                // create a second one and passes false; without bundle, or when audio suppressed
                // its transport, video creates its own.
                videoSession.initSessionAndPlayer(!isBundle() || !initVideo);
                videoSession.initStreamer(controlling);
            }
        }
        // An MSRP init failure is only logged; initialization continues and the session still
        // counts as initialized.
        if (msrpSession != null) {
            try {
                msrpSession.init();
            } catch (Exception e) {
                sessionLogger.error("Can not init MSRP session", e);
            }
        }
        // Starts for ICE and non-ICE sessions alike; the activity flags come from
        // parseActivitySettings.
        startRtpActivityDetection();
        // Video counts only when a remote media description was processed and its direction lets
        // media arrive here (recvonly or sendrecv); this decides whether the recorder starts
        // immediately with audio only and whether the RTMP relay stream is created with video.
        boolean hasVideo = videoSession != null && videoSession.getMediaProcessor() != null
              && (SdpDirection.recvonly.equals(videoSession.getSdpState()) || SdpDirection.sendrecv.equals(videoSession.getSdpState()));
        // createRecorder returns true only when it made a new recorder. It is initialized here
        // only in the no-video case; with video, initialization is left to happen later.
        if (createRecorder(new FileRecordConfig()) && !hasVideo) {
            try {
                fileRecorder.init(true);
            } catch (FFInitException e) {
                sessionLogger.error("Failed to init recording to file");
            }
        }
        // Set before listeners run, so a listener that calls back into the session sees it as
        // initialized; a SessionFailureException from a listener then returns false with
        // initialized already true, so initialization is never retried.
        initialized = true;
        sessionLogger.info("Initialized " + getId());
        try {
            if (!PlayerType.isMse(mediaProvider)) {
                // MSE sessions skip the established notification here.
                for (SessionListener listener : sessionEventListeners) {
                    try {
                        listener.onSessionEstablished(this);
                    } catch (SessionFailureException e) {
                        sessionLogger.info("Session is already terminated: " + e.getDetail());
                        return false;
                    }
                }
            }
            // A configured RTMP URL on the stream takes precedence over the session's own
            // rtmpUrl/rtmpStream pair; transponder sessions create no relay call in either case.
            if (stream != null && !Strings.isNullOrEmpty(stream.getRtmpUrl()) && !isTransponder()) {
                // The stream is cloned so the relay call works on its own copy rather than the
                // session's Stream object.
                rtmpCall = createCallSession(stream.clone());
                rtmpCall.start();
            } else if (isRtmpMedia() && !isTransponder()) {
                Stream stream = new Stream();
                stream.setRtmpUrl(rtmpUrl);
                stream.setName(rtmpStream);
                sessionLogger.info("Create with video " + hasVideo);
                stream.setHasVideo(hasVideo);
                rtmpCall = createCallSession(stream);
                rtmpCall.start();
            }
        } catch (Exception e) {
            sessionLogger.error(e.getMessage(), e);
        }
        // The call is registered whenever an RTMP URL and stream are set, even if creating or
        // starting the relay call above failed.
        if (isRtmpMedia()) {
            RtmpCalls.getInstance().addCall(sessionId, rtmpUrl + "/" + rtmpStream);
            if (LOG.isDebugEnabled()) LOG.debug("Added sip as rtmp call to collection, url " + rtmpUrl + "/" + rtmpStream);
        }
        // Set only when initialization runs to here; a listener's SessionFailureException returns
        // earlier and leaves it 0.
        timeStarted = System.currentTimeMillis();
        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("MediaSession " + sessionId + " has been initialized");
        }
        // An MSRP-only session reaches this point with neither a video nor an audio session.
        if (videoSession != null) {
            if (stream != null) {
                videoSession.setStreamName(stream.getName());
                audioSession.setStreamName(stream.getName());
            }
            // Video metrics start after listeners and relay calls; audio metrics are registered
            // here too, since both sub-sessions exist whenever video does.
            videoSession.init();
            audioSession.registerMetrics();
        }
        RemoteEventLogger.getInstance().logStreamEvent(stream, com.norvanix.rels.event.SessionState.INITIALIZED, "");
        return true;
    }

    /**
     * Only adds, so it relies on running once, which initialize guarantees.
     */
    private void countActiveComponents() {
        if (audioSession != null && !SdpDirection.inactive.equals(audioSession.getSdpState())) {
            activeMediaComponents.incrementAndGet();
        }
        if (videoSession != null && !SdpDirection.inactive.equals(videoSession.getSdpState())) {
            activeMediaComponents.incrementAndGet();
        }

    }

    /**
     * Audio detection is skipped for clients marked as RTSP media; video detection is skipped for
     * Flash streaming unless FLASH_RTP_ACTIVITY_ENABLED is on.
     */
    private void startRtpActivityDetection() {
        boolean flashRTPActivity = Settings.FLASH_RTP_ACTIVITY_ENABLED.getValue();
        boolean rtspMedia = mediaClient.getMediaConfig().getClientConfig().isRtspMedia();
        boolean flashStreaming = isFlashStreaming();
        if (rtpActivityAudio && audioSession != null && !rtspMedia) {
            sessionLogger.info("Start rtp activity detecting for audio session " + audioSession.getId());
            audioSession.startRtpActivityDetection();
        }
        if (rtpActivityVideo && videoSession != null &&
                (flashRTPActivity || !flashStreaming)) {
            sessionLogger.info("Start rtp activity detecting for video session " + videoSession.getId());
            videoSession.startRtpActivityTimer();
        }
    }

    /**
     * RtmpJavaTransponder when either Java client setting is on, FfmpegRtmpTransponder otherwise;
     * the caller starts the returned call.
     */
    private Lifecycle  createCallSession(Stream localStream) {
        if (Settings.SIP_AS_RTMP_JAVA_CLIENT.getValue() || Settings.USE_RTMP_JAVA_CLIENT.getValue()) {
            return new RtmpJavaTransponder(mediaClient.getWCSClient(), this, localStream, true);
        } else {
            return new FfmpegRtmpTransponder(mediaClient.getWCSClient(), this, localStream, true);
        }
    }

    /**
     * Only stored in the video format; sessions without video ignore the request.
     */
    @Override
    public void setRequestedVideoResolution(int width, int height) {
        if (videoSession != null) {
            sessionLogger.info("Setting requested video resolution");
            videoSession.getVideoFormat().setStreamerWidth(width);
            videoSession.getVideoFormat().setStreamerHeight(height);
        }
    }

    @Override
    public void setRequestedVideoBitrate(long bitrate, boolean player) {
        // A single bitrate is treated as a maximum with no minimum.
        setRequestedVideoBitrate(0, bitrate, player);
    }

    @Override
    public void setRequestedVideoBitrate(final long minBitrate, final long maxBitrate, boolean player) {
        if (videoSession != null) {
            sessionLogger.info("Setting requested video minBitrate " + minBitrate + "; maxBitrate " + maxBitrate + "; player " + player);
            final VideoFormat videoFormat = videoSession.getVideoFormat();
            // Players get a min and max range; for the streamer only the maximum is stored and the
            // minimum is ignored.
            if (player) {
                videoFormat.setPlayerMinBitrate(minBitrate);
                videoFormat.setPlayerMaxBitrate(maxBitrate);
            } else {
                videoFormat.setStreamerBitrate(maxBitrate);
            }
        }
    }

    @Override
    public void setRequestedVideoQuality(int quality) {
        if (videoSession != null) {
            sessionLogger.info("Setting requested video quality " + quality);
            videoSession.getVideoFormat().setQuality(quality);
        }
    }

    @Override
    public void setRequestedAudioBitrate(int bitrate) {
        if (audioSession != null) {
            audioSession.setBitrate(bitrate);
        }
    }

    /**
     * The injector is created on first use and reused by later calls; stopSession closes it.
     */
    @Override
    public void startInjectSound(final String fileName, Boolean loop) throws FileNotFoundException {
        if (soundInjector == null) {
            RtpAudioSink audioSink = new RtpAudioSink(mediaClient, audioSession);
            soundInjector = new VodAudioStreamer(audioSink);
        }
        try {
            String mediaDir = Settings.MEDIA_DIR.getValue();
            // The base directory is resolved and normalized the same way as the file path so the
            // prefix test below compares like with like.
            Path basePath = Paths.get(String.valueOf(Config.getFullPath(mediaDir))).toAbsolutePath().normalize();
            Path filePath = Paths.get(String.valueOf(Config.getFullPath(mediaDir + '/' + fileName))).toAbsolutePath().normalize();
            // Both paths are normalized before the prefix check, so a name containing ".." that
            // resolves outside the media directory is reported as not found.
            if (!filePath.startsWith(basePath)) {
                throw new FileNotFoundException(fileName);
            }
            // The file is opened from the unnormalized path, which names the same file the check
            // accepted.
            WavFile wavFile = new WavFile(Config.getFullPath(mediaDir + '/' + fileName));
            // A null loop means play once.
            soundInjector.playLooped(wavFile, loop != null ? loop : false);
        } catch (IOException e) {
            sessionLogger.error("Failed to inject sound ", e);
            // A not-found error reaches the caller as declared; any other IOException is wrapped
            // in a RuntimeException.
            if (e instanceof FileNotFoundException) {
                throw (FileNotFoundException)e;
            }
            throw new RuntimeException(e);
        }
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
        return injectedStream != null;
    }

    /**
     * A URL the agent factory supports is first pulled in through a remote agent and injected once
     * it is ready; any other name is looked up among locally published streams.
     */
    @Override
    public void injectStream(String streamName) throws Exception {
        // Only one injected stream at a time; terminateInjectStream or the source session's
        // shutdown clears it.
        if (injectedStream != null) throw new StreamAlreadyInjectedException("Stream already injected");
        if (AgentFactory.isSupportedUrl(streamName)) {
            final AgentFilter filter = new AgentFilter(streamName);
            AgentFactory.play(filter, new AgentListener() {
                @Override
                public void onReadyToPlay(com.norvanix.server.remote.Agent agent2, String streamName) {
                    try {
                        // A lookup failure is only logged, and the agent is still told to play
                        // afterwards.
                        injectLocalStream(streamName);
                    } catch (StreamNotFoundException e) {
                        sessionLogger.error(e.getMessage(), e);
                    }
                    agent2.play();
                }

                @Override
                public void onNotFound(String streamName) {
                    sessionLogger.error("Stream not found " + streamName);
                }

                @Override
                public void onConnectionFailed() {
                    sessionLogger.error("Failed to connect " + streamName);
                }

                @Override
                public void onPlayFailed(String name) {
                    sessionLogger.error("Play failed " + streamName);
                }

                @Override
                public void onShutdown() {
                    //nop
                }

            });
        } else {
            injectLocalStream(streamName);
        }

    }

    /**
     * Links this session to a published source: the source client adds this session as a consumer
     * and the local generators pause while injection lasts.
     */
    private void injectLocalStream(String streamName) throws StreamNotFoundException {
        MediaSession fromSession = SessionManager.getInstance().findPublishedByStreamName(streamName);
        if (fromSession != null) {
            final MediaClient fromClient = fromSession.getMediaClient();
            // Injection takes effect only when the source client accepts this session; otherwise
            // nothing is recorded and no exception is thrown.
            if (fromClient.addMediaSession(this)) {
                this.injectedStream = streamName;
                disableGenerator();
                // When the source shuts down, injection ends and the local generators restart; the
                // second listener detaches this session from the source client when this session
                // shuts down.
                fromSession.addSessionEventListener(new SessionListenerAdapter(){
                    @Override
                    public void onSessionShutdown(MediaSession streamSession) {
                        // The listener sits on the source session, so its stream name normally
                        // matches; enableGenerator itself refuses while injectedStream is still
                        // set.
                        if (streamSession.getStream().getName().equals(injectedStream)) {
                            MediaSessionImpl.this.injectedStream = null;
                        }
                        enableGenerator();
                    }
                });
                addSessionEventListener(new SessionListenerAdapter() {
                    @Override
                    public void onSessionShutdown(MediaSession session) {
                        fromClient.removeMediaSession(session);
                    }
                });
            }
        } else {
            throw new StreamNotFoundException("Stream not found");
        }
    }

    /**
     * When the source is no longer published, injectedStream stays set and the generators stay
     * off.
     */
    @Override
    public void terminateInjectStream() {
        if (injectedStream == null) return;
        MediaSession fromSession = SessionManager.getInstance().findPublishedByStreamName(injectedStream);
        if (fromSession != null) {
            fromSession.getMediaClient().removeMediaSession(this);
            injectedStream = null;
            enableGenerator();
        }
    }

    /**
     * Generators are never restarted while a stream is still injected.
     */
    private void enableGenerator() {
        if (injectedStream != null) {
            sessionLogger.warn("Trying to enable generator during stream injection");
            return;
        }
        if (videoSession.getRtpVideoStreamer() != null) {
            videoSession.getRtpVideoStreamer().start();
        }
        if (audioSession.getSender() != null) {
            audioSession.getSender().start();
        }
    }

    /**
     * Video stops its RTP streamer, while audio stops only its AV generator and keeps its sender;
     * enableGenerator restarts both.
     */
    private void disableGenerator() {
        if (videoSession.getRtpVideoStreamer() != null) {
            videoSession.getRtpVideoStreamer().stop();
        }
        if (audioSession.getSender() != null) {
            audioSession.getSender().stopAvGenerator();
        }
    }


    @Override
    public void stop() {
        // The ICE agent is freed outside the synchronized stop, so its sockets close even while
        // another thread holds the session lock.
        if (iceAgent != null) {
            iceAgent.free();
        }
        stopSession();
    }

    private synchronized void stopSession() {
        try {
            sessionLogger.info("Stop MediaSession id: " + sessionId);
            LOG.info("Stop MediaSession id: " + sessionId);

            // Only the first call does the teardown; terminated is set at the end, so a failure
            // partway through leaves the session to be stopped again. The Throwable is logged and
            // rethrown.
            if (!terminated) {
                RemoteEventLogger.getInstance().logStreamEvent(stream, com.norvanix.rels.event.SessionState.DISPOSING, "");
                // The primary media client stops first, then the secondary one, the recorder and
                // metrics, before any listener hears of the shutdown.
                mediaClient.stopInternal();
                if (secondaryMediaClient != null) {
                    secondaryMediaClient.stopInternal();
                }
                if (fileRecorder != null) {
                    fileRecorder.close();
                }
                try {
                    metricRecorder.stop();
                } catch (IOException e) {
                    sessionLogger.error(e.getMessage(), e);
                    LOG.error(e.getMessage(), e);
                }

                // Listeners are told before the audio and video sessions stop, so they can still
                // read session state.
                for (SessionListener listener : sessionEventListeners) {
                    try {
                        listener.onSessionShutdown(this);
                    } catch (Exception e) {
                        sessionLogger.error(e.getMessage(), e);
                        LOG.error(e.getMessage(), e);
                    }
                }

                // The HLS writer shuts down after listeners ran and before the audio and video
                // sessions stop.
                if (hlsOutputWriter != null) {
                    if (sessionLogger.isDebugEnabled()) {
                        sessionLogger.debug("Trying to shutdown HLS output writer");
                    }
                    hlsOutputWriter.shutdown();
                }

                if (audioSession != null) {
                    if (sessionLogger.isDebugEnabled()) {
                        sessionLogger.debug("Trying to stop audio session");
                    }
                    if (LOG.isDebugEnabled()) LOG.debug("Trying to stop audio session");
                    audioSession.stopSession();
                }

                if (videoSession != null) {
                    if (sessionLogger.isDebugEnabled()) {
                        sessionLogger.debug("Trying to stop video session");
                    }
                    if (LOG.isDebugEnabled()) LOG.debug("Trying to stop video session");
                    videoSession.stop();
                }

                if (rtpInBuffer != null) {
                    if (sessionLogger.isDebugEnabled()) {
                        sessionLogger.debug("Trying to terminate rtpInBuffer");
                    }
                    rtpInBuffer.stop();
                    // Cleared after stopping, so the buffer is not reused.
                    rtpInBuffer = null;
                }

                if (tcpRelay != null) {
                    if (sessionLogger.isDebugEnabled()) {
                        sessionLogger.debug("Trying to stop tcp relay session");
                    }
                    tcpRelay.stop();
                    // Each relay counter is decremented only where the matching relay was created,
                    // keeping the static counts balanced.
                    tcpRelaySessionCount.decrementAndGet();
                    if (sessionLogger.isDebugEnabled()) sessionLogger.debug("tcp relay session count " + tcpRelaySessionCount);
                }
                if (avccRelay != null) {
                    if (sessionLogger.isDebugEnabled()) {
                        sessionLogger.debug("Trying to stop avcc relay session");
                    }
                    avccRelay.stop();
                    avccRelaySessionCount.decrementAndGet();
                    if (sessionLogger.isDebugEnabled()) {
                        sessionLogger.debug("avcc relay session count " + avccRelaySessionCount);
                    }
                }
                // Nulls its fields, so this step does nothing on a later call.
                stopMsrpSession();
                if (isRtmpMedia()) {
                    RtmpCalls.getInstance().removeCall(sessionId);
                    if (LOG.isDebugEnabled()) LOG.debug("Removed sip as rtmp call from collection, url " + rtmpUrl + "/" + rtmpStream + " id " + sessionId);
                }
                if (rtmpCall != null) {
                    // A relay call created in initialize is stopped after the RTMP call registry
                    // entry is removed.
                    rtmpCall.stop(null);
                }

                if (soundInjector != null) {
                    soundInjector.close();
                }

                if (outputPacer != null) {
                    outputPacer.close();
                }
                terminated = true;
                timeEnded = System.currentTimeMillis();
                RemoteEventLogger.getInstance().logStreamEvent(stream, com.norvanix.rels.event.SessionState.DISPOSED, "");
                sessionLogger.info("'" + sessionId + "' has been terminated");
                LOG.info("'" + sessionId + "' has been terminated");
            }
        } catch (Throwable e) {
            LOG.error("Failed to stop media session " + sessionId , e);
            mediaSessionErrorLog.error("Failed to stop media session " + sessionId, e);
            throw e;
        }
    }

    /**
     * Safe to call more than once in sequence: the fields are nulled, so the second call only
     * logs.
     */
    protected void stopMsrpSession() {
        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("stopMsrpSession " + msrpSession);
        }
        if (msrpSession != null) {
            msrpSession.stop();
            msrpSession = null;
            msrpSink = null;
        }
    }

    /**
     * Both methods delegate to the recorder created in preInitialize, so they need preInitialize
     * first.
     */
    @Override
    public void startMetricRecord(int intervalSec) throws IOException, DebugException {
        metricRecorder.start(intervalSec);
    }

    @Override
    public void stopMetricRecord() throws IOException {
        metricRecorder.stop();
    }

    /**
     * The record flags are set before the attempt, so whether a recorder is made then depends on
     * RECORD_STREAMS and on audioSession existing.
     */
    @Override
    public FileRecorder createFileRecorder(final FileRecordConfig config) {
        // stream is dereferenced without a check; a recorder is created only if none exists,
        // otherwise null is returned.
        stream.setRecord(true);
        setRecord(true);
        synchronized (recordLock) {
            if(getFileRecorder() == null) {
                createRecorder(config);
                return fileRecorder;
            }
            return null;
        }
    }

    @Override
    public CommonFileRecorderThread getRecorderThread() {
        return recorderThread;
    }

    /**
     * Removes this recorder's writer from its previous thread, if any, and then takes a recorder
     * thread from the manager; createRecorder calls it for every new recorder.
     */
    @Override
    public void setNewRecorderThread() {
        synchronized (recordLock) {
            if (fileRecorder != null) {
                CommonFileRecorderThreadManager.removeWriterIfExist(fileRecorder);
            }
            CommonFileRecorderThread thread = CommonFileRecorderThreadManager.get();
            recorderThread = thread;
        }
    }

    @Override
    public FileRecorder getFileRecorder() {
        synchronized (recordLock) {
            return fileRecorder;
        }
    }

    /**
     * The old recorder's config carries over to the new one; when createRecorder declines, for
     * example with recording off, null is returned and the old recorder is already closed.
     */
    @Override
    public FileRecorder reInitFileRecorder() {
        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("Reinit FileFFOutputWriter");
        }
        synchronized (recordLock) {

            FileRecordConfig config = new FileRecordConfig();
            if (fileRecorder != null) {
                config = fileRecorder.getFileRecordConfig();

                fileRecorder.close();
                fileRecorder = null;
            }
            createRecorder(config);
            return fileRecorder;
        }
    }



    private boolean createRecorder(final FileRecordConfig config) {
        synchronized (recordLock) {
            // Returns true only when a new recorder was created: recording must be enabled both
            // globally and for this session, and an MSRP-only session has no media to record.
            // Video is left out when the video session is inactive.
            if (fileRecorder == null && canRecord() && audioSession != null) {
                Codec audioCodec = audioSession.getCurrentCodec();
                // audioSession being non-null means a non-MSRP session, and preInitialize creates
                // both sub-sessions there, so videoSession exists too.
                Codec videoCodec = SdpDirection.inactive.equals(videoSession.getSdpState()) ? null : videoSession.getCurrentCodec();
                MediaOutput output = new MediaOutput(this);
                LOG.info("Creating FileRecorder - " + (audioCodec != null ? audioCodec.getName() : "") + " " + (videoCodec != null ? videoCodec.getName() : ""));
                fileRecorder = new FileRecorder(output, audioCodec, videoCodec, config);
                // recordLock is reentrant, so calling setNewRecorderThread while holding it is
                // allowed.
                setNewRecorderThread();
                return true;
            }
            return false;
        }
    }

    /**
     * Both the global setting and the per-session flag must be on.
     */
    private boolean canRecord() {
        return Settings.RECORD_STREAMS.getValue() && record;
    }

    /**
     * Every listener is told about the writer error; an exception from one listener ends the loop
     * and is logged under the original error's message.
     */
    @Override
    public void notifyFFOutputWriterError(Exception exception, boolean disposed) {
        try {
            for (SessionListener listener : sessionEventListeners) {
                listener.onFFWriterError(exception, disposed);
            }
        } catch (Exception e) {
            sessionLogger.error(exception.getMessage(), e);
        }
    }

    /**
     * The profile overload ignores its argument; both return the single writer this session holds.
     */
    @Override
    public IFFHLSOutputWriter getHlsOutputWriter() {
        synchronized (hlsLock) {
            return hlsOutputWriter;
        }
    }

    @Override
    public IFFHLSOutputWriter getHlsOutputWriter(IVideoStreamProfile streamProfile) {
        synchronized (hlsLock) {
            return hlsOutputWriter;
        }
    }

    /**
     * Installs and starts the HLS writer: the audio config uses the RTMP codec with a 1/sampleRate
     * time base, for example 1/44100, plus AAC extradata when found; video is added only when
     * sending.
     */
    @Override
    public void setHlsOutputWriter(IFFHLSOutputWriter hlsOutputWriter) {
        synchronized (hlsLock) {
            this.hlsOutputWriter = hlsOutputWriter;
            this.hlsOutputWriter.setMediaClient(mediaClient);

            Codec audioCodec = audioSession.getRtmpCodec();
            AudioConfig audioConfig = new AudioConfig(audioCodec.getName(), new AVRational(1, audioCodec.getSampleRate()), audioCodec.getChannels());

            // AAC ("mpeg4-generic") needs the streamer's config bytes as extradata; without them
            // only an error is logged and setup continues.
            if (audioCodec.getName().equals("mpeg4-generic")) {
                byte[] config = audioSession.getStreamerConfig();
                if (config != null) {
                    sessionLogger.info("Found AAC config, inserting " + HexUtils.toHexString(config));
                    audioConfig.setExtradata(config);
                } else {
                    sessionLogger.error("Failed to find AAC config!");
                }
            }

            VideoConfig videoConfig = null;
            // HLS gets video only when the video session sends media (sendonly); its resolution is
            // fixed at 640x480.
            boolean videoExists = videoSession != null && videoSession.getMediaProcessor() != null && SdpDirection.sendonly.equals(videoSession.getSdpState());
            if (videoExists) {
                Codec videoCodec = videoSession.getCurrentCodec();
                videoConfig = new VideoConfig(videoCodec);
                videoConfig.setVideoResolution(new VideoResolution(640, 480));
            }
            // Init and write failures are both reported to listeners with disposed set to true.
            hlsOutputWriter.setConfig(audioConfig, videoConfig, new FFOutputWriterListener() {
                @Override
                public void initFailed(FFInitException e) {
                    notifyFFOutputWriterError(e, true);
                }

                @Override
                public void writeFailed(WriteException e) {
                    notifyFFOutputWriterError(e, true);
                }
            });
            // init runs after setConfig, inside hlsLock, so readers never see a writer that has no
            // config.
            hlsOutputWriter.init();
        }
    }

    @Override
    public SynchronizationComponent getSynchronization(String uuid) {
        return synchronization.getComponent(uuid);
    }

    @Override
    public SessionSynchronizer getSynchronization() {
        return synchronization;
    }

    /**
     * Both the URL and the stream name must be non-empty; initialize, stopSession and
     * createSecondaryClientIfNeeded use this same pair.
     */
    @Override
    public boolean isRtmpMedia() {
        return !Strings.isNullOrEmpty(rtmpUrl) && !Strings.isNullOrEmpty(rtmpStream);
    }

    @Override
    public boolean isInitialized() {
        // A terminated session never reports itself as initialized.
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
        return videoSession;
    }

    /**
     * Builds a new one-element list on every call, or an empty list without video.
     */
    @Override
    public List<VideoSession> getVideoSessions() {
        if (videoSession == null) {
            return Collections.emptyList();
        }
        List<VideoSession> sessions = new ArrayList<>(1);
        sessions.add(videoSession);
        return sessions;
    }

    @Override
    public String getRemoteHostAddress() {
        return remoteHostAddress;
    }

    @Override
    public void addSessionEventListener(SessionListener l) {
        sessionEventListeners.add(l);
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
    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    /**
     * Reports whether preInitialize was asked to use ICE.
     */
    @Override
    public boolean isRtc() {
        return iceAgent != null;
    }

    /**
     * True only for a non-SIP Flash session that has a Flash client or is an RTMP agent;
     * startRtpActivityDetection uses it to skip video detection.
     */
    @Override 
    public boolean isFlashStreaming() {
        return !isSipCall() && PlayerType.isFlash(getMediaProvider())
            && (mediaClient.getWCSClient().getFlashClient() != null || 
                mediaClient.getMediaConfig().getClientConfig().isRtmpAgent());
    }

    /**
     * Equality and hash use only the session id, so two instances with the same id count as the
     * same session in collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaSessionImpl that = (MediaSessionImpl) o;
        return Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId);
    }

    @Override
    public String toString() {
        return "MediaSession{" +
                "remoteHostAddress='" + remoteHostAddress + '\'' +
                ", isControlling=" + controlling +
                ", initialized=" + initialized +
                ", id='" + sessionId + '\'' +
                ", agent=" + iceAgent +
                ", audioSession=" + audioSession +
                ", videoSession=" + videoSession +
                '}';
    }

    @Override
    public RecordNameProvider getRecordable() {
        return recordable;
    }

    @Override
    public boolean isAudioRtpAcivityEnabled() {
        return rtpActivityAudio;
    }

    @Override
    public boolean isVideoRtpActivityEnabled() {
        return rtpActivityVideo;
    }

    @Override
    public long getRtpActivityTimeout() {
        return rtpActivityTimeout;
    }

    @Override
    public boolean isHolded() {
        return holded;
    }

    /**
     * Holding pauses the RTP video player; clearing the flag only changes the field.
     */
    @Override
    public void setHolded(boolean holded) {
        this.holded = holded;
        if (videoSession != null && videoSession.getRtpVideoPlayer() != null) {
            if (this.holded) {
                videoSession.getRtpVideoPlayer().pause();
            }
        }
    }

    @Override
    public Stream getStream() {
        return stream;
    }

    /**
     * The stream must be non-null; it is pushed into the synchronizer and monitors when they
     * exist, so calling it before or after preInitialize both work.
     */
    @Override
    public void setStream(Stream stream) {
        this.stream = stream;
        this.stream.setCreateDate(new Date());

        if (synchronization != null) {
            synchronization.setStream(stream);
        }
        if (inboundSync != null) {
            inboundSync.setStream(stream);
        }
        if (outboundSync != null) {
            outboundSync.setStream(stream);
        }
        RemoteEventLogger.getInstance().logStreamEvent(stream, com.norvanix.rels.event.SessionState.CREATED, stream);
    }

    @Override
    public SipCallImpl getSipCall() {
        return sipCall;
    }

    @Override
    public void setSipCall(SipCallImpl sipCall) {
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

    /**
     * Returns false when the session has no TCP relay, that is for non-Flash sessions.
     */
    @Override
    public boolean suspendTcpRelaySession(boolean suspend) {
        if (tcpRelay != null) {
            tcpRelay.setSuspended(suspend);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setRtmpUrl(String url) {
        this.rtmpUrl = url;
    }

    @Override
    public void setRtmpStream(String streamName) {
        this.rtmpStream = streamName;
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
        // Returns only file names, with everything up to the last "/" dropped; it returns null
        // when no recorder exists.
        return (fileRecorder != null) ? fileRecorder.getRecordedFiles().stream().map(s -> s.substring(s.lastIndexOf("/") + 1)).toArray(String[] :: new) : null;
    }

    /**
     * An RTMP URL and stream pair wins; otherwise a SIP call with a media stream name also gets a
     * secondary client.
     */
    private void createSecondaryClientIfNeeded() {
        if (!Strings.isNullOrEmpty(rtmpUrl) && !Strings.isNullOrEmpty(rtmpStream)) {
            sessionLogger.info("Create secondary media client " + rtmpStream);
            createSecondaryClient();
        } else if (isSipCall() && !Strings.isNullOrEmpty(sipMediaStreamName)) {
            sessionLogger.info("Create secondary media client " + sipMediaStreamName);
            createSecondaryClient();
        }
    }

    /**
     * Creates the client at most once per session; stopSession stops it after the primary client.
     */
    private void createSecondaryClient() {
        if (secondaryMediaClient != null) {
            return;
        }
        StreamingMediaClient streamingMediaClient = new StreamingMediaClient(mediaClient.getWCSClient(), true, false);
        streamingMediaClient.setMediaSession(this);
        streamingMediaClient.init(null, null);
        secondaryMediaClient = streamingMediaClient;
    }

    @Override
    public String getSipMediaStreamName() {
        return sipMediaStreamName;
    }

    @Override
    public void setSipMediaStreamName(String sipMediaStreamName) {
        this.sipMediaStreamName = sipMediaStreamName;
    }

    /**
     * Both read the inbound sync monitor, which onIncomingAudio and onIncomingVideo feed; before
     * preInitialize there is no monitor.
     */
    @Override
    public boolean hasAudio() {
        return inboundSync.hasAudio();
    }

    @Override
    public boolean hasVideo() {
        return inboundSync.hasVideo();
    }


    @Override
    public RtpInBuffer getRtpInBuffer() {
        return rtpInBuffer;
    }

    /**
     * Only RTSP providers with RTSP_IN_BUFFER on get a buffer, started right away and stopped in
     * stopSession.
     */
    private void initRtpInBuffer() {
        if (rtpInBuffer == null && 
            PlayerType.isRtsp(mediaProvider) &&
            Settings.RTSP_IN_BUFFER.getValue()) {
            rtpInBuffer = new RtpInBuffer();
            rtpInBuffer.start();
        }
    }

    /**
     * Hands the filter to each sub-session that exists; an MSRP session ignores it.
     */
    @Override
    public void applyMetricFilter(HashMap<MetricType, AtomicInteger> metricsMap) {
        if (videoSession != null) {
            videoSession.applyMetricFilter(metricsMap);
        }
        if (audioSession != null) {
            audioSession.applyMetricFilter(metricsMap);
        }
    }

    @Override
    public boolean isBundle() {
        return bundle;
    }

    @Override
    public TcpRelaySession getTcpRelaySession() {
        return tcpRelay;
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

    /**
     * Returns null without an ICE agent; each stream is looked up by name first, so repeated calls
     * for the same type reuse one stream and its components.
     */
    @Override
    public IceMediaStream getOrCreateStream(String mediaType, boolean rtcpMux, int port) throws IOException {
        if (iceAgent == null) {
            return null;
        }
        Transport transport = resolveTransport();

        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("getOrCreateStream mediaType: " + mediaType + " rtcpMux: " + rtcpMux);
        }
        IceMediaStream stream = null;
        if (isAudioType(mediaType)) {
            stream = iceAgent.getStream("audio");
            if (sessionLogger.isDebugEnabled()) {
                sessionLogger.debug("getOrCreateStream stream: " + stream);
            }
            if (stream == null){
                stream = iceAgent.createMediaStream("audio");
                iceAgent.createComponent(stream, transport, audioSession.getLocalPort(), audioSession.getLocalPort(), audioSession.getLocalPort());
                // Without rtcp-mux, RTCP uses a second component on the next port up, for example
                // an audio port of 30000 puts RTCP on 30001.
                if (!rtcpMux) {
                    iceAgent.createComponent(stream, transport, getAudioSession().getLocalPort() + 1, getAudioSession().getLocalPort() + 1, getAudioSession().getLocalPort() + 1);
                }
            }
        } else if (isVideoType(mediaType)) {
            stream = iceAgent.getStream("video");
            if (stream == null) {
                stream = iceAgent.createMediaStream("video");
                iceAgent.createComponent(stream, transport, videoSession.getLocalPort(), videoSession.getLocalPort(), videoSession.getLocalPort());
                if (!rtcpMux) {
                    iceAgent.createComponent(stream, transport, videoSession.getLocalPort() + 1, videoSession.getLocalPort() + 1, videoSession.getLocalPort() + 1);
                }
            }
        } else if ("bundle".equalsIgnoreCase(mediaType)) {
            // The bundle stream reuses the audio session's port and has a single component, since
            // bundled media is always RTCP-muxed on one socket.
            stream = iceAgent.getStream("bundle");
            if (stream == null) {
                stream = iceAgent.createMediaStream("bundle");
                iceAgent.createComponent(stream, transport, audioSession.getLocalPort(), audioSession.getLocalPort(), audioSession.getLocalPort());
            }
        }
        return stream;
    }

    /**
     * Called from preInitialize when ICE is used; the listener added here drives initialize and
     * the ICE timeout.
     */
    private void createIceAgent() {
        // Colons in the session id are replaced with dashes to form the agent name.
        String agentName = sessionId.replaceAll(":", "-");
        iceAgent = new IceAgent(agentName, mediaClient);
        // Nominating the first valid pair ends ICE as soon as one pair works.
        iceAgent.setNominationStrategy(NominationStrategy.NOMINATE_FIRST_VALID);
        iceAgent.addStateChangeListener(new IceStateListener());
        if (Settings.ICE_CONSENT_FRESHNESS.getValue()) {
            iceAgent.setPerformConsentFreshness(true);
        }
    }


    /**
     * Each candidate line from the m-line is parsed into the given ICE stream.
     */
    private void parseCandidates(SdpMediaInfo mediaProcessor, IceMediaStream iceStream) {
        for (AttributeField attr : mediaProcessor.getCandidates()) {
            IceCandidateField.parseCandidate(attr, iceStream);
        }
    }


    private IceMediaStream getOrCreateIceMediaStream(String type, SdpMediaInfo mediaProcessor) throws IOException {
        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("getOrCreateIceMediaStream mediaType: " + type + " mediaProcessor: " + mediaProcessor);
        }
        // Only a controlled side that received a BUNDLE group and an m-line with a mid maps it to
        // the shared "bundle" stream; everything else gets a per-type stream.
        if (mediaProcessor.getMid() != null) {
            if (bundle && !controlling) {
                type = "bundle";
            }
        }
        // For a type other than audio, video or bundle this returns null, and the next line would
        // throw a NullPointerException.
        IceMediaStream stream = getOrCreateStream(type, mediaProcessor.isRtcpMux(), -1);
        stream.setRemoteUfrag(mediaProcessor.getAttribute("ice-ufrag"));
        stream.setRemotePassword(mediaProcessor.getAttribute("ice-pwd"));
        return stream;
    }

    private void setIceControlling(boolean controlling) {
        iceAgent.setControlling(controlling);
    }

    /**
     * Example: a stream transport of "TCP" is lowercased to "tcp" and parsed as TCP; a null
     * transport throws inside the try and the setting's default is kept.
     */
    private Transport resolveTransport() {
        Transport transport = Settings.ICE_TCP_TRANSPORT.getValue() ? Transport.TCP : Transport.UDP;
        if (getStream() != null) {
            try {
                // A transport set on the stream overrides ICE_TCP_TRANSPORT; an unparsable value
                // keeps the setting's default.
                Transport t = Transport.parse(getStream().getTransport().toLowerCase());
                transport = t;
                if (sessionLogger.isDebugEnabled()) {
                    sessionLogger.debug("Using configured transport " + transport);
                }
            } catch (Exception e) {
                if (sessionLogger.isDebugEnabled()) {
                    sessionLogger.debug("Can't parse transport", e);
                }
            }
        }
        return transport;
    }

    /**
     * Example: a media description with ice-pwd but no ice-ufrag fails with the text "No '
     * ice-ufrag' attribute".
     */
    private void checkIceAttributes(MediaDescription description) throws SdpException {
        if (iceAgent != null) {
            Map<String, String> mediaAttributes = new HashMap<>();
            for (AttributeField at : (Vector<AttributeField>)description.getAttributes(true)) {
                if (at != null && at.getAttribute() != null) {
                    mediaAttributes.put(at.getAttribute().getName(), at.getAttribute().getValue());
                }
            }
            // Inactive m-lines are exempt; any other m-line lacking ice-pwd or ice-ufrag fails the
            // whole remote SDP once an ICE agent exists, and both missing names are listed in one
            // exception.
            if (mediaAttributes.containsKey(SdpDirection.inactive.toString())) return;
            String nan = "";
            if (!mediaAttributes.containsKey("ice-pwd")) {
                nan = "ice-pwd";
                LOG.warn("No ice-pwd attribute in media description, session " + sessionId);
            }
            if (!mediaAttributes.containsKey("ice-ufrag")) {
                nan += " ice-ufrag";
                LOG.warn("No ice-ufrag attribute in media description, session " + sessionId);
            }
            if (!Strings.isNullOrEmpty(nan)) {
                throw new SdpException("No '" + nan + "' attribute in media description, session " + sessionId);
            }
        }
    }

    /**
     * Called on every packet, so relaxing happens on the first packet after the timeout has
     * passed.
     */
    protected void relaxLoggerLevelIfNeeded() {
        // Forced debug logging is relaxed once the client has been authenticated for longer than
        // the timeout.
        if (forceDebugLog && mediaClient.getWCSClient().isLoggerLevelForced()) {
            if (System.currentTimeMillis() - mediaClient.getWCSClient().getClientConfig().getAuthDate().getTime() > forceDebugTimeoutMs) {
                mediaClient.getWCSClient().relaxLoggerLevel();
            }
        }
    }

    @Override
    public AvPacer<RtpPacket, AbstractDepacketizer> getOutputPacer() {
        return outputPacer;
    }

    /**
     * Both route methods pass received media straight to this session's media client under the
     * source sub-session's id.
     */
    @Override
    public void routeIncomingAudio(AudioSession source, Codec codec, byte[] data, long packetTimestamp, long packetTime) {
        getMediaClient().playAudio(source.getId(), codec, data, packetTimestamp, packetTime);
    }

    @Override
    public void routeIncomingVideo(VideoSession source, RtpPacket rtpPacket, String mediaProvider) {
        getMediaClient().playVideo(source.getId(), rtpPacket, null);
    }

    /**
     * Returns null unless this is a Flash session with RTMP_METADATA_TO_SDP_STATE on; the stream's
     * own name, when set, replaces the name the Flash client reports.
     */
    private PlayMetaData getFlashPlayMetaData() {
        if (!PlayerType.isFlash(mediaProvider) ||
            !Settings.RTMP_METADATA_TO_SDP_STATE.getValue()) {
            return null;
        }
        String streamName = mediaClient.getWCSClient().getFlashStreamName(sessionId);
        if (stream != null) {
            streamName = stream.getName();
        }
        ServerStream serverStream = RtmpStreamManager.getInstance().getStream(streamName);
        if (serverStream != null) {
            return serverStream.getPlayMetaData();
        }
        return null;
    }

    @Override
    public boolean audioComponentWasAdvertised() {
        if (audioSession != null) {
            PlayMetaData md = getFlashPlayMetaData();
            // For Flash with RTMP metadata, advertisement comes from the play metadata; otherwise
            // a media counts as advertised only when its direction is recvonly.
            if (md != null) {
                return md.isAudioAdvertised();
            } else {
                return SdpDirection.recvonly.equals(audioSession.getSdpState());
            }
        } 
        return false;
    }

    @Override
    public boolean videoComponentWasAdvertised() {
        if (videoSession != null) {
            PlayMetaData md = getFlashPlayMetaData();
            if (md != null) {
                return md.isVideoAdvertised();
            } else {
                return SdpDirection.recvonly.equals(videoSession.getSdpState());
            }
        }
        return false;
    }

    /**
     * Reads the count set once in initialize; it is 0 before initialize and for sessions without
     * ICE.
     */
    @Override
    public int getActiveMediaComponentsValue() {
        return activeMediaComponents.get();
    }
}
