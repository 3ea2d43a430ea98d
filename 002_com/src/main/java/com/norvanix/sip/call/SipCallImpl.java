/*
 * Represents one SIP call and links its SIP signalling to two media sessions: a SIP-facing session
 * held in sipMediaSession, and a client-facing session that the WCS client stores under the call
 * id. The constructor picks a media provider and codec mode, checks the license call limit, builds
 * both sessions with one shared listener, and registers the call with the user agent. That
 * listener bridges the two sessions once both are initialised and hangs up on ICE, DTLS, RTP,
 * codec or writer failures. SIP events and user commands are handed to short-lived request,
 * response, command and generic processor objects that receive this call. setState and
 * setTerminated stamp the start and end times behind getDuration and the call disposition.
 */
package com.norvanix.sip.call;

import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.error.MediaException;
import com.norvanix.media.listeners.SessionListener;
import com.norvanix.media.rtp.recorder.RecordFileNames;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionFactory;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.session2.OfferDescriptionConfig;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.PlayerType;
import com.norvanix.media.VideoFormat;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.sdk.client.FlashStreamingMediaClient;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.client.exception.UnsupportedCodecException;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.request_params.CallParams;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.Server;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.commons.rmi.data.impl.DTMFType;
import com.norvanix.server.commons.rmi.data.impl.RtmpStreamStatus;
import com.norvanix.server.commons.rmi.data.impl.SipCallFilter;
import com.norvanix.server.commons.rmi.data.impl.SoftphoneCallState;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.error.ConfigException;
import com.norvanix.sip.call.error.RequestException;
import com.norvanix.sip.call.error.ResponseException;
import com.norvanix.sip.call.error.TransportException;
import com.norvanix.sip.SipStackManager;
import com.norvanix.sip.trunk.SipTrunkWCSClient;
import com.norvanix.util.TextUtils;
import com.norvanix.util.ThreadDumper;
import com.google.common.base.Strings;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Shared call context for the processor classes; clone() is the shallow Object.clone, so a copy
 * shares the same sessions, dialog, timer and codecs with the original.
 */
public class SipCallImpl implements SipCallContext, Cloneable {

    /**
     * Call-level logger; most debug-only messages are written at info level but only when this
     * logger has debug enabled.
     */
    private static Logger logger = LoggerFactory.getLogger("SipCall");
    /**
     * Used only as a switch: when it has debug enabled, each SIP event handler puts the call id
     * into the MDC for the current thread.
     */
    private static Logger contextLog = LoggerFactory.getLogger("contextLog");

    public SipUserAgent sipUserAgent;
    /**
     * Key under which rtmpClient stores this call's client media session, and the prefix of the
     * SIP session id built in the constructor.
     */
    String id;
    /**
     * Set to an empty string by the main constructor and exported as "cost"; the no-argument
     * constructor leaves it null.
     */
    String cost;

    String callee;
    String calleeVisibleName;
    String caller;
    String callerVisibleName;
    String mediaProvider;

    private String localAudioCodec;
    private String localVideoCodec;
    private Integer localWidth;
    private Integer localHeight;

    private String remoteAudioCodec;
    private String remoteVideoCodec;
    private Integer remoteWidth;
    private Integer remoteHeight;

    /**
     * Returned by getTarget.
     */
    String referTarget;
    /**
     * When set, this call reuses the parent call's client media session instead of creating its
     * own, and requests a video key frame once media is bridged.
     */
    SipCallImpl parentCall;
    /**
     * Stored by hold() after a successful hold; transfer() refuses a call in HOLD state unless
     * this flag is true.
     */
    boolean holdForTansfer = false;
    int stateNotify = 100;
    Boolean isVideoCall = false;
    Boolean incoming = true;
    /**
     * Stays -1 until a response code is recorded through setLastResponseStatusCode; exported as
     * "sip_state".
     */
    Integer lastResponseStatusCode = -1;
    /**
     * SIP-facing media session, created in the constructor and used for SDP, DTMF, sound injection
     * and RTCP feedback.
     */
    MediaSession sipMediaSession;
    /**
     * WCS client taken from the user agent; its client-session map, keyed by call id, holds the
     * other half of the media bridge.
     */
    WCSClient rtmpClient;
    RequestEvent originalRequest;
    ServerTransaction inviteServerTransaction;
    Dialog dialog;
    /**
     * Codec set built once in the constructor from the remote user agent, provider and mode;
     * disableRtcAta removes entries from it.
     */
    private Codecs codecs;
    private boolean terminated = false;
    /**
     * Starts at PENDING; changed only through setState so that the start date and disposition stay
     * consistent.
     */
    private SoftphoneCallState state = SoftphoneCallState.PENDING;
    private String pAssertedIdentity;
    private boolean msrp;
    private Map<String, String> inviteParameters;
    /**
     * Media dump process started by the constructor when the dump level is above 1;
     * removeDumpProcess stops it.
     */
    private Process dumpProcess;
    private Date createDate;
    /**
     * First time the call reached SESSION_PROGRESS or ESTABLISHED; null if it never did, which
     * makes getDuration return 0.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Stays FAILED unless setState sees an answering state or a caller overrides it with
     * setSipCallDisposition.
     */
    private CallDisposition sipCallDisposition = CallDisposition.FAILED;
    private String rtmpUrl;
    private String rtmpStream;
    /**
     * Set by the listener when the media writer fails, then pushed to the client through the
     * callback handler.
     */
    private RtmpStreamStatus rtmpStreamStatus;
    private String streamName;
    /**
     * Holds the single pending session-refresh task; replaced on each scheduleSessionRefresh call.
     */
    private Timer sessionRefreshTimer;
    private CallParams callParams;
    /**
     * Overwritten by hangup() with the caller's reason before the hangup request is attempted.
     */
    private String callHangupReason = "Normal call clearing";

    /**
     * Safe to call more than once: the field is cleared after the process is destroyed, so a
     * second call does nothing.
     */
    public void removeDumpProcess() {
        if (dumpProcess != null) {
            ThreadDumper.destroyDumpProcess(dumpProcess);
            dumpProcess = null;
        }
    }

    public MediaSession getSipMediaSession() {
        return sipMediaSession;
    }

    public Map<String, String> getInviteParameters() {
        return inviteParameters;
    }

    public void setInviteParameters(Map<String, String> inviteParameters) {
        this.inviteParameters = inviteParameters;
    }

    @Override
    public boolean isTerminated() {
        return terminated;
    }

    /**
     * The end date is stamped on every call, including setTerminated(false), and getDuration
     * measures up to that stamp.
     */
    public void setTerminated(boolean terminated) {
        endDate = new Date();
        this.terminated = terminated;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public SipUserAgent getSipUserAgent() {
        return sipUserAgent;
    }

    /**
     * Leaves the user agent, sessions and codecs unset; only the field initialisers apply.
     */
    public SipCallImpl() {

    }

    /**
     * Builds and registers a call. The steps run in order: choose the provider and codecs,
     * validate the provider, check the call limit, create the SIP session, create or borrow the
     * client session, enable recording, add the call to the user agent, and start the optional
     * media dump.
     */
    public SipCallImpl(String id, SipUserAgent sipUserAgent, boolean msrp, String remoteUserAgent, String mediaProvider, SipCallImpl parentCall, String rtmpUrl, boolean doNeedRecording) throws Exception {
        this.id = id;
        this.createDate = new Date();
        // Read straight from the argument because the sipUserAgent field is assigned on the next
        // line.
        rtmpClient = sipUserAgent.getWCSClient();
        this.sipUserAgent = sipUserAgent;
        this.cost = "";
        this.msrp = msrp;
        this.parentCall = parentCall;
        this.rtmpUrl = rtmpUrl;

        logger.info("RemoteUserAgent - " + remoteUserAgent);
        // An explicit provider wins. Otherwise WebRTC is chosen when the WCS client lists it, and
        // "Flash" replaces it when nothing was chosen or when the remote agent is "Flash" and
        // Flash is listed (&& binds before ||). Example: with providers [WebRTC, Flash] and remote
        // "Flash", the result is Flash. With providers [] the result is also Flash.
        if (mediaProvider != null) {
            this.mediaProvider = mediaProvider;
        } else {
            List mediaProviders = sipUserAgent.getWCSClient().getMediaProviders();
            if (PlayerType.containsIgnoreCase("WebRTC", mediaProviders)) {
                this.mediaProvider = "WebRTC";
            }
            if (this.mediaProvider == null || "Flash".equals(remoteUserAgent) && PlayerType.containsIgnoreCase("Flash", mediaProviders)) {
                this.mediaProvider = "Flash";
            }
        }
        // A non-empty rtmpUrl means the SIP media is to be republished over RTMP, which selects
        // the SIP_AS_RTMP codec mode instead of plain SIP.
        if (!Strings.isNullOrEmpty(rtmpUrl)) {
            codecs = Codecs.create(remoteUserAgent, PlayerType.isWebRtc(this.mediaProvider), CodecMode.SIP_AS_RTMP);
        } else {
            codecs = Codecs.create(remoteUserAgent, PlayerType.isWebRtc(this.mediaProvider), CodecMode.SIP);
        }
        sipUserAgent.getWCSClient().getSoftphone().validateProvider(this.mediaProvider);
        if (logger.isDebugEnabled()) {
            logger.debug("Creating SipCall with id:" + id + "isMsrp:" + msrp + " isWebRTC:" + PlayerType.isWebRtc(this.mediaProvider));
        }

        // Check call maximum for active calls
        int sizeOfCalls = sipUserAgent.getSizeOfCalls();
        // The count is taken before this call is added to the user agent (addCall runs near the
        // end), so the license compares the number of calls that already exist. A
        // LicenseCheckException becomes a LicenseRestictionException carrying its message.
        try {
            if (!Server.licenseManager.isCallsAllowed(sizeOfCalls)) {
                throw new LicenseRestictionException("Maximum calls limit has been exceed for this license: current: " + sizeOfCalls);
            }
        } catch (LicenseCheckException e) {
           throw new LicenseRestictionException("License error " + e.getMessage());
        } catch (LicenseRestictionException e) {
            throw e;
        }

        // One listener instance is attached to both the SIP session and the client session, so
        // each callback may fire for either side.
        SessionListener listener = new SessionListener() {

            // Dumps thread state with the problem message, then hangs up. Unlike the other
            // handlers, a hangup failure propagates to whoever raised the event.
            @Override
            public void onSessionCreationProblem(String message) throws SoftphoneCallException {
                logger.warn("Session creation problem, call " + id);
                ThreadDumper.dump(message);
                hangup("Failed by session creation");
            }

            @Override
            public void onNoRtpActivity(String memory) throws SoftphoneCallException {
                logger.warn("No RTP activity, call " + id);
                hangup("Failed by RTP activity");
            }

            @Override
            public void onProxyClosed() {
                // Ignore
            }

            // The callback cannot throw SoftphoneCallException, so hangup failures are only
            // logged.
            @Override
            public void onIceFailed(String message) {
                logger.warn("Ice failed, hangup call id=" + id);
                try {
                    hangup("Failed by ICE error");
                } catch (SoftphoneCallException e) {
                    logger.error(e.getMessage(), e);
                }
            }

            // Builds a message such as "DTLS alert (AlertLevel.2, AlertDescription.40)", plus the
            // optional detail on a new line, and then hangs up.
            @Override
            public void onDtlsAlert(short alertLevel, short alertDescription, String message, Throwable cause) {
                StringBuilder sb = new StringBuilder();
                sb.append("DTLS alert (").append("AlertLevel.").append(alertLevel).append(", ").append("AlertDescription.").append(alertDescription).append(")");
                if (message != null) {
                    sb.append("\n").append(message);
                }
                logger.error(sb.toString(), cause);
                // Logs a fresh exception only to record the stack that delivered the alert.
                logger.error("Trace: ", new Exception());
                try {
                    hangup("Failed by DTLS error");
                } catch (SoftphoneCallException e) {
                    logger.error(e.getMessage(), e);
                }
            }

            @Override
            public void onWrongFingerprint(String remoteSDP, String cert) {
                logger.error("DTLS wrong fingerprint. sdp - " + remoteSDP + "; cert - " + cert);
                try {
                    hangup("Failed by DTLS fingerprint error");
                } catch (SoftphoneCallException e) {
                    logger.error(e.getMessage(), e);
                }
            }

            @Override
            public void onVideoFormat(MediaSession session, VideoFormat videoFormat) {

            }

            // Runs once per session. The established session's media client is initialised first,
            // and the two sessions are bridged only when both clients report initialised, so the
            // bridging happens on the second session to finish. A codec mismatch hangs up instead.
            @Override
            public void onSessionEstablished(final MediaSession mediaSession) {
                logger.info("Init media client for " + mediaSession.getId());
                try {
                    mediaSession.getMediaClient().init(null, null);
                } catch (UnsupportedCodecException e) {
                    logger.error(e.getMessage(), e);
                    try {
                        hangup("No common codecs");
                    } catch (SoftphoneCallException e1) {
                        logger.error(e.getMessage(), e1);
                    }
                    return;
                }
                // The local rtmpClient below shadows the field: it is the client session's media
                // client, not the WCS client.
                MediaClient sipClient = sipMediaSession.getMediaClient();
                MediaSession clientMediaSession = rtmpClient.getClientMediaSession(id);
                MediaClient rtmpClient = clientMediaSession.getMediaClient();
                if (sipClient.isInitialized() && rtmpClient.isInitialized()) {
                    logger.info("Adding sessions for call " + getId());
                    try {
                        // Each side is added to the other so media flows in both directions. A
                        // MediaException here means the codecs differ and transcoding is off, so
                        // the call is ended.
                        rtmpClient.addMediaSession(sipMediaSession);
                        sipClient.addMediaSession(clientMediaSession);
                    } catch (MediaException e) {
                        logger.info("Transcoding required but disabled in settings", e.getMessage());
                        try {
                            hangup("Transcoding required, but disabled");
                        } catch (SoftphoneCallException e1) {
                            logger.error(e.getMessage(), e1);
                        }
                        return;
                    }
                    // A child call shares its parent's client session, so a PLI is sent on that
                    // video session to request a key frame for the newly attached SIP side.
                    VideoSession videoSession = clientMediaSession.getVideoSession();
                    if (parentCall != null && videoSession != null && videoSession.getRtpSession() != null) {
                        videoSession.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
                    }
                }
            }

            // FFInitException maps to RTMP_CONNECTION_FAILED and WriteException to
            // RTMP_CONNECTION_LOST, and each is announced through the callback handler. Any other
            // exception only logs and leaves the status as it was. The call is hung up in every
            // case.
            @Override
            public void onFFWriterError(Exception e, boolean checkMemory) {
                logger.warn("FFWriter failed, hangup call id=" + id + ", reason " + e.getMessage());
                if (e instanceof FFInitException) {
                    rtmpStreamStatus = RtmpStreamStatus.RTMP_CONNECTION_FAILED;
                    rtmpClient.getCallbackHandler().notifyCallStatus(sipUserAgent.getCall(id));
                } else if (e instanceof WriteException) {
                    rtmpStreamStatus = RtmpStreamStatus.RTMP_CONNECTION_LOST;
                    rtmpClient.getCallbackHandler().notifyCallStatus(sipUserAgent.getCall(id));
                } else {
                    logger.error("Got unknown FFWriter exception", e);
                }
                try {
                    hangup("Failed by RTMP writer error");
                } catch (SoftphoneCallException e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }

            @Override
            public void onSessionShutdown(MediaSession mediaSession) {
                // Ignore
            }

        };

        //Creating SIP session for the call
        StreamingMediaClient sipClient = new FlashStreamingMediaClient(rtmpClient, false);
        // Example: call id "abc" and client id "42" give the SIP session id "abc_42".
        String sessionId = id + "_" + sipUserAgent.getWCSClient().getClient().getClientId();
        // The session is linked back to this call and given the shared listener before the
        // streaming client is pointed at it, so events from it can reach the handlers above.
        sipMediaSession = SessionFactory.createInitializedSession(sessionId, sipClient, this.mediaProvider, msrp, false, sipUserAgent, codecs, null);
        sipMediaSession.setSipCall(this);
        sipMediaSession.addSessionEventListener(listener);
        sipClient.setMediaSession(sipMediaSession);

        //If this call has a parent call, attach the parent's client session
        if (parentCall != null) {
            // Child call: the parent's client session is added to this call's SIP client and then
            // registered under this call's own id as well, so both ids map to the same session
            // object. On MediaException the constructor returns early, skipping recording,
            // registration with the user agent and the dump.
            MediaSession sourceMediaSession = rtmpClient.getClientMediaSession(parentCall.getId());
            try {
                sipClient.addMediaSession(sourceMediaSession);
            } catch (MediaException e) {
                logger.info("Transcoding required but disabled in settings", e.getMessage());
                try {
                    hangup("Transcoding required, but disabled");
                } catch (SoftphoneCallException e1) {
                    logger.error(e.getMessage(), e1);
                }
                return;
            }
            rtmpClient.addClientMediaSession(id, sourceMediaSession);
        } else {
            //Creating client session
            StreamingMediaClient rtmpStreamingMediaClient = new StreamingMediaClient(rtmpClient, false, true);
            MediaSession clientMediaSession;
            //WebRTC clients, except SIP trunks, get a separate CLIENT- session
            if (PlayerType.isWebRtc(this.mediaProvider) && !(sipUserAgent.getWCSClient() instanceof SipTrunkWCSClient)) {
                // WebRTC clients other than SIP trunk clients get a separate session named
                // "CLIENT-" plus the SIP session id, e.g. "CLIENT-abc_42". Others get an
                // initialised session named by the bare call id.
                clientMediaSession = SessionFactory.createSessionWithFlags("CLIENT-" + sessionId, rtmpStreamingMediaClient, this.mediaProvider, true, true, false, null, codecs);
            } else {
                clientMediaSession = SessionFactory.createInitializedSession(id, rtmpStreamingMediaClient, this.mediaProvider, false, false, null, codecs, null);
            }
            clientMediaSession.addSessionEventListener(listener);
            clientMediaSession.setSipCall(this);
            rtmpStreamingMediaClient.setMediaSession(clientMediaSession);
            // Registers the client session under the call id; setContent, setVideoCall and
            // onSessionEstablished look it up this way.
            rtmpClient.addClientMediaSession(id, clientMediaSession);
        }

        // Recording needs both the global setting and the per-call flag.
        if (Settings.SIP_RECORD_STREAM.getValue() && doNeedRecording) {
            sipMediaSession.setRecord(true);
        }

        // Only now does the call become visible in the user agent's call list and the global
        // total-calls counter.
        sipUserAgent.getCalls().addCall(this);
        SipStackManager.sipListener.totalCalls.incrementAndGet();

        // The dump covers the media ports found for this call and writes to the client's log
        // folder under the name "MediaDump-" plus the id.
        if (Settings.CLIENT_DUMP_LEVEL.getValue() > 1) {
            List<Integer> ports = ThreadDumper.getCallMediaPorts(rtmpClient, this);
            dumpProcess = ThreadDumper.startTimedDump(ports, getRtmpClient().getClientConfig().getLogFolder(), "MediaDump-" + id, 0L);
        }
    }

    /**
     * Wraps a ready SDP string as application/sdp. Header or content errors are logged rather than
     * thrown, unlike the overload below.
     */
    public void setContent(Message message, String description) {
        if (logger.isDebugEnabled()) {
            logger.info("setContent");
        }
        ContentTypeHeader contentTypeHeader = null;
        ContentLengthHeader contentLengthHeader = null;
        try {
            contentTypeHeader = sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentTypeHeader("application", "sdp");
            contentLengthHeader = sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentLengthHeader(description.length());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        // The Content-Length is the string's character count, set before the body.
        message.setHeader(contentLengthHeader);
        try {
            message.setContent(description, contentTypeHeader);
        } catch (ParseException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Generates the local SDP from the SIP session using separate audio, video and overall
     * direction configs, appends extra lines, and sets it as the request body. Every failure is
     * wrapped in a RequestException.
     */
    public void setContent(Request message, SdpDirection audioDirection, SdpDirection videoDirection, SdpDirection mediaDirection, String[] additionalAttributes) throws RequestException {
        if (logger.isDebugEnabled()) {
            logger.info("setContent");
        }
        ContentTypeHeader contentTypeHeader = null;
        ContentLengthHeader contentLengthHeader = null;
        AnswerDescriptionConfig adc = new AnswerDescriptionConfig(true, audioDirection);
        MediaDescriptionConfig mdc = new MediaDescriptionConfig(true, videoDirection);
        OfferDescriptionConfig odc = new OfferDescriptionConfig(false, mediaDirection);
        MediaSession clientMediaSession = rtmpClient.getClientMediaSession(id);
        // The audio and video configs are tied to the client session's audio and video sessions
        // when that session is registered; otherwise they are left without a session.
        if (clientMediaSession != null) {
            adc.setSession(clientMediaSession.getAudioSession());
            mdc.setSession(clientMediaSession.getVideoSession());
        }
        logger.info("NPE debug sipMediaSession " + sipMediaSession + " audioDescriptionConfig " + adc + " videoDescriptionConfig " + mdc);
        SessionDescription sd;
        try {
            sd = sipMediaSession.createLocalSdp(adc, mdc, odc);
        } catch (Exception e) {
            throw new RequestException("Can not create local SDP", e);
        }
        // Extra attributes are merged into the text form of the SDP, so the Content-Length below
        // is computed from the final string.
        String sdp = appendSdpParams(sd.toString(), additionalAttributes);
        try {
            contentTypeHeader = sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentTypeHeader("application", "sdp");
            contentLengthHeader = sipUserAgent.getSipFactoryHelper().getHeaderFactory().createContentLengthHeader(sdp.length());
        } catch (Exception e) {
            throw new RequestException("Can not set contentType and contentLength headers", e);
        }

        message.setHeader(contentLengthHeader);
        try {
            message.setContent(sdp, contentTypeHeader);
        } catch (ParseException ex) {
            throw new RequestException("Can not set SDP to request sdp: " + sdp, ex);
        }
    }


    /**
     * Inserts the extra lines just before the first "t=" line, keeping their order. Example:
     * "v=0\no=..\ns=-\nt=0 0\nm=audio.." with ["a=x","a=y"] gives v, o, s, a=x, a=y, t, m. Without
     * a "t=" line they go at the end. A null or empty array returns the input untouched; otherwise
     * every line, the last included, ends with "\n".
     */
    public String appendSdpParams(String sdp, String[] additionalAttributes) {
        if (additionalAttributes == null || additionalAttributes.length == 0) {
            return sdp;
        }
        String[] lines = sdp.split("\n");
        int i = 0;
        while (i < lines.length && !lines[i].startsWith("t=")) {
            i++;
        }
        ArrayList<String> modifiedLines = new ArrayList<>(Arrays.asList(lines));
        for (String extraLine: additionalAttributes) {
            modifiedLines.add(i++, extraLine);
        }
        StringBuilder sb = new StringBuilder();
        for (String modifiedLine: modifiedLines) {
            sb.append(modifiedLine).append("\n");
        }
        return sb.toString();
    }

    /**
     * A new request processor handles each request with this call as context. The MDC call id is
     * set on the SIP thread and not removed here.
     */
    public void processRequest(RequestEvent requestEvent) throws ConfigException {
        if (contextLog.isDebugEnabled()) {
            MDC.put("callId", getId());
        }
        if (logger.isDebugEnabled()) {
            logger.info("processRequest");
        }
        SipCallRequestProcessor crp = new SipCallRequestProcessor(this, requestEvent);
        crp.process();
    }

    /**
     * A TransportException from response handling is logged and not rethrown to the SIP stack.
     */
    @Override
    public void processResponse(ResponseEvent responseEvent) {
        if (contextLog.isDebugEnabled()) {
            MDC.put("callId", getId());
        }
        if (logger.isDebugEnabled()) {
            logger.info("processResponse");
        }
        try {
            SipCallResponseProcessor processor = new SipCallResponseProcessor(this, responseEvent);
            processor.process();
        } catch (TransportException e) {
            logger.error("Error during RESPONSE processing", e);
        }
    }

    /**
     * Only logs; dialog teardown is driven from hangup and the processors, not from this event.
     */
    public void processDialogTerminated(DialogTerminatedEvent arg0) {
        if (contextLog.isDebugEnabled()) {
            MDC.put("callId", getId());
        }
        if (logger.isDebugEnabled()) {
            logger.info("processDialogTerminated " + arg0.toString());
        }
    }

    public void processIOException(IOExceptionEvent arg0) {
        if (contextLog.isDebugEnabled()) {
            MDC.put("callId", getId());
        }
        logger.error("processIOException " + arg0.toString());
    }

    /**
     * Only logs the timeout; the call state is not changed here.
     */
    public void processTimeout(TimeoutEvent arg0) {
        if (contextLog.isDebugEnabled()) {
            MDC.put("callId", getId());
        }
        if (logger.isDebugEnabled()) {
            logger.info("processTimeout " + arg0.toString());
        }
    }

    public void processTransactionTerminated(TransactionTerminatedEvent arg0) {
        if (contextLog.isDebugEnabled()) {
            MDC.put("callId", getId());
        }
        if (logger.isDebugEnabled()) {
            logger.info("processTransactionTerminated " + arg0.toString());
        }
    }

    /**
     * When the answer fails, the call is hung up before the error is rethrown. If hangup itself
     * throws, that exception propagates instead of the answer failure.
     */
    @Override
    public void answer(Boolean isVideoCall, String sdpOffer, String[] additionalAttributes) throws SoftphoneCallException {
        if (logger.isDebugEnabled()) {
            logger.info("answer isVideoCall=" + isVideoCall);
        }
        try {
            SipCallCommandsProcessor processor = new SipCallCommandsProcessor(this);
            processor.answer(isVideoCall, sdpOffer, additionalAttributes);
        } catch (ResponseException e) {
            logger.error("Can not answer the call", e);
            hangup("Failed by error");
            throw new SoftphoneCallException("Can not answer the call", e);
        }
    }

    /**
     * Delegates building and sending the NOTIFY with the given code and status to the generic
     * processor.
     */
    public void notify(int code, String status) {
        if (logger.isDebugEnabled()) {
            logger.info("send notify");
        }
        SipCallProcessor processor = new SipCallProcessor(this);
        processor.sendNotify(code, status);
    }

    @Override
    public void updateCallToVideo() throws SoftphoneCallException {
        if (logger.isDebugEnabled()) {
            logger.info("updateCallToVideo");
        }
        try {
            SipCallCommandsProcessor processor = new SipCallCommandsProcessor(this);
            processor.updateCallToVideo();
        } catch (ResponseException e) {
            throw new SoftphoneCallException("Can not send re-INVITE and update call to video", e);
        }
    }

    /**
     * The direction string is passed through unchanged to the command processor, which sends a
     * re-INVITE.
     */
    @Override
    public void changeMedia(String mediaDirection) throws SoftphoneCallException {
        if (logger.isDebugEnabled()) {
            logger.info("changeMedia");
        }
        try {
            SipCallCommandsProcessor processor = new SipCallCommandsProcessor(this);
            processor.changeMedia(mediaDirection);
        } catch (ResponseException e) {
            throw new SoftphoneCallException("Can not send re-INVITE and update call to video", e);
        }
    }

    /**
     * The reason is stored before the attempt so it is recorded even when sending fails.
     * terminate() runs in finally, so local teardown happens whether or not the hangup request
     * succeeds.
     */
    @Override
    public void hangup(String reason) throws SoftphoneCallException {
        if (logger.isDebugEnabled()) {
            logger.info("hangup call caused by " + reason);
        }
        this.callHangupReason = reason;
        try {
            SipCallCommandsProcessor processor = new SipCallCommandsProcessor(this);
            processor.hangupWithReason(reason);
        } catch (Exception e) {
            throw new SoftphoneCallException("Can not hangup call", e);
        } finally {
            (new SipCallProcessor(this)).terminate();
        }
    }

    /**
     * Delegates local resource cleanup to the generic processor without sending a hangup.
     */
    @Override
    public void cleanup() {
        logger.info("Cancel call " + getId());
        SipCallProcessor processor = new SipCallProcessor(this);
        processor.cleanup();
    }

    /**
     * The license is checked before the state. A call in HOLD can be transferred only when it was
     * held with holdForTansfer=true.
     */
    @Override
    public void transfer(String target) throws SoftphoneCallException {
        logger.debug("transfer " + target);
        checkHoldTransferFeature();
        try {
            if (!holdForTansfer && SoftphoneCallState.HOLD.equals(getState())) {
                throw new SoftphoneCallException("Call On Hold Can't be transferred. Please retrieve call or use special hold for transfer");
            }
            SipCallCommandsProcessor processor = new SipCallCommandsProcessor(this);
            processor.transfer(target);
        } catch (ResponseException e) {
            throw new SoftphoneCallException("Can not transfer call", e);
        }
    }

    /**
     * Turns a negative license answer or a LicenseCheckException into a SoftphoneCallException.
     */
    private void checkHoldTransferFeature() throws SoftphoneCallException {
        try {
            if (!Server.licenseManager.isFeatureAllowed("rtc_hold_transfer")) {
                throw new SoftphoneCallException("Feature rtc_hold_transfer is not supported in this license!");
            }
        } catch (LicenseCheckException e) {
            throw new SoftphoneCallException("License error", e);
        } catch (SoftphoneCallException e) {
            throw e;
        }



    }

    /**
     * Needs the same license feature as transfer. The transfer flag is updated only after the hold
     * re-INVITE was sent without error, so a failed hold keeps the old flag.
     */
    @Override
    public void hold(Boolean useHold, boolean holdForTansfer) throws SoftphoneCallException {
        if (logger.isDebugEnabled()) {
            logger.info("hold");
        }
        checkHoldTransferFeature();
        try {
            SipCallCommandsProcessor processor = new SipCallCommandsProcessor(this);
            processor.hold(useHold);
            this.holdForTansfer = holdForTansfer;
        } catch (ResponseException e) {
            throw new SoftphoneCallException("Can not send re-INVITE and update call to hold-" + useHold, e);
        }
    }

    /**
     * Only an ESTABLISHED call sends digits; any other state just logs a warning. Each character
     * is checked and mapped: "*" to "10", "#" to "11", "A" to "D" to "12" to "15", "F" to "16".
     * Example: "1*#" sends "1", "10", "11". RFC2833 goes out as in-band audio events; other types
     * go through the command processor. The first send error aborts the remaining digits.
     */
    @Override
    public void sendDtmf(String sequence, DTMFType type) throws SoftphoneCallException {
        if (logger.isDebugEnabled()) {
            logger.info("sendDtmf sequence - " + sequence);
        }
        checkDtmfFeature();
        if (SoftphoneCallState.ESTABLISHED.equals(getState())) {
            for (int i = 0; i < sequence.length(); i++) {
                String digit = String.valueOf(sequence.charAt(i));
                if (logger.isDebugEnabled()) {
                    logger.info("sendDtmf " + digit);
                }
                if (digit.length() == 1 && "0123456789*#ABCDF".toUpperCase().contains(digit.toUpperCase())) {
                    if ("*".equals(digit)) digit = "10";
                    else if ("#".equals(digit)) digit = "11";
                    else if ("A".equals(digit)) digit = "12";
                    else if ("B".equals(digit)) digit = "13";
                    else if ("C".equals(digit)) digit = "14";
                    else if ("D".equals(digit)) digit = "15";
                    else if ("F".equals(digit)) digit = "16";
                    // A null type is replaced once by the processor's default and reused for the
                    // rest of the sequence.
                    if (type == null) {
                        type = SipCallCommandsProcessor.dtmfType;
                    }
                    try {
                        if (type.equals(DTMFType.RFC2833)) {
                            sipMediaSession.getAudioSession().sendMessage(digit);
                        } else {
                            SipCallCommandsProcessor processor = new SipCallCommandsProcessor(this);
                            processor.sendDtmf(digit, type);
                        }
                    } catch (Exception e) {
                        throw new SoftphoneCallException("Can not send DTMF", e);
                    }
                } else {
                    logger.error("Wrong DTMF: " + digit);
                }
            }
        } else {
            logger.warn("Trying to send dtmf on call with state " + getState());
        }
    }

    /**
     * Gates DTMF on the rtc_dtmf license feature; license lookup errors become
     * SoftphoneCallException.
     */
    private void checkDtmfFeature() throws SoftphoneCallException {
        //Checking license for this feature
        try {
            if (!Server.licenseManager.isFeatureAllowed("rtc_dtmf")) {
                throw new SoftphoneCallException("Feature rtc_dtmf is unsupported in this license");
            }
        } catch (LicenseCheckException e) {
            throw new SoftphoneCallException("Licensing error", e);
        } catch (SoftphoneCallException e) {
            throw e;
        }

    }


    @Override
    public void writeAudio(byte[] data, Codec codec, long timestamp) {
        if (sipMediaSession == null) {
            return;
        }
    }

    @Override
    public void lostAudioPacket(int lostPackets) {
        if (sipMediaSession == null) {
            return;
        }
    }

    @Override
    public void writeVideo(byte[] data, Codec codec, long timestamp) {
        if (sipMediaSession == null) {
            return;
        }
    }

    /**
     * Forwards RTCP feedback such as PLI to the SIP video session; nothing happens for a call
     * without a video session.
     */
    @Override
    public void sendVideoControlPacket(RtcpFeedbackType vc) {
        if (sipMediaSession == null || sipMediaSession.getVideoSession() == null) {
            return;
        }
        sipMediaSession.getVideoSession().sendRTCPVideoFeedback(vc, null);
    }

    @Override
    public Integer getLastResponseStatusCode() {
        return lastResponseStatusCode;
    }

    /**
     * Exposed as "sip_state" in toTransferObject.
     */
    public void setLastResponseStatusCode(Integer lastResponseStatusCode) {
        this.lastResponseStatusCode = lastResponseStatusCode;
    }


    /**
     * Synchronized with scheduleSessionRefresh so a cancel cannot interleave with timer
     * replacement.
     */
    public synchronized void cancelScheduleSessionRefresh() {
        logger.info("cancelScheduleSessionRefresh");
        if (sessionRefreshTimer != null) {
            sessionRefreshTimer.cancel();
        }
    }

    /**
     * Schedules one UPDATE on the dialog after expiresTime milliseconds; it does not repeat.
     * Example: 30000 sends one UPDATE 30 s later. Any earlier timer is cancelled and a new Timer
     * is created, because a cancelled Timer cannot accept tasks. Send errors are only logged.
     */
    public synchronized void scheduleSessionRefresh(int expiresTime) {
        logger.info("scheduleSessionRefresh deltaTime={}", expiresTime);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    sipUserAgent.sendUpdate(dialog);
                } catch (Exception e) {
                    logger.error("Can not send update request", e);
                }
            }
        };
        if (sessionRefreshTimer != null) {
            sessionRefreshTimer.cancel();
        }
        sessionRefreshTimer = new Timer("Norvanix-ScheduleSessionRefresh-Timer");
        logger.info("scheduleSessionRefresh: scheduledExecutionTime=" + new Date(System.currentTimeMillis() + expiresTime));
        sessionRefreshTimer.schedule(timerTask, expiresTime);
    }

    /**
     * Returns the user agent's listening port as text, or "undefined port" when no user agent is
     * set.
     */
    public String getPort() {
        return sipUserAgent != null ? sipUserAgent.getListeningPort() + "" : "undefined port";
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Null for a call without a parent; otherwise the parent's id, which is also the key of the
     * shared client session.
     */
    @Override
    public String getParentId() {
        if (parentCall != null) {
            return parentCall.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean isHoldForTansfer() {
        return holdForTansfer;
    }

    @Override
    public SoftphoneCallState getState() {
        return state;
    }

    /**
     * The start date and ANSWERED disposition are set only the first time the call enters
     * SESSION_PROGRESS or ESTABLISHED. Example: PENDING to SESSION_PROGRESS stamps the start, and
     * a later ESTABLISHED leaves it unchanged.
     */
    public void setState(SoftphoneCallState state) {
        if (startDate == null) {
            if (SoftphoneCallState.SESSION_PROGRESS == state || SoftphoneCallState.ESTABLISHED == state) {
                startDate = new Date();
                sipCallDisposition = CallDisposition.ANSWERED;
            }
        }
        this.state = state;
    }

    @Override
    public boolean isFake() {
        return false;
    }


    public String getCost() {
        return cost;
    }

    @Override
    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    @Override
    public String getCalleeVisibleName() {
        return calleeVisibleName;
    }

    public void setCalleeVisibleName(String calleeVisibleName) {
        this.calleeVisibleName = calleeVisibleName;
    }

    @Override
    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    @Override
    public boolean isVideoCall() {
        return isVideoCall;
    }

    /**
     * true enables sending on the SIP video session and, if registered, the client session's
     * video. false only records the flag and disables nothing.
     */
    public void setVideoCall(Boolean videoCall) {
        isVideoCall = videoCall;
        if (isVideoCall) {
            sipMediaSession.getVideoSession().setSendAllowed(true);
            MediaSession clientMediaSession = rtmpClient.getClientMediaSession(id);
            if(clientMediaSession !=null) {
                clientMediaSession.getVideoSession().setSendAllowed(true);
            }
        }
    }

    @Override
    public String getCallerVisibleName() {
        return callerVisibleName;
    }

    public void setCallerVisibleName(String callerVisibleName) {
        this.callerVisibleName = callerVisibleName;
    }

    @Override
    public Boolean getIncoming() {
        return incoming;
    }

    public void setIncoming(Boolean incoming) {
        this.incoming = incoming;
    }

    @Override
    public WCSClient getRtmpClient() {
        return rtmpClient;
    }

    @Override
    public RequestEvent getOriginalRequest() {
        return originalRequest;
    }

    public void setOriginalRequest(RequestEvent originalRequest) {
        this.originalRequest = originalRequest;
    }

    @Override
    public String getTarget() {
        return referTarget;
    }

    /**
     * Shallow copy via Object.clone; reference fields are shared with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean isMsrp() {
        return msrp;
    }

    public String getPAssertedIdentity() {
        return pAssertedIdentity;
    }

    public void setPAssertedIdentity(String pAssertedIdentity) {
        this.pAssertedIdentity = pAssertedIdentity;
    }

    @Override
    public String getMediaProvider() {
        return mediaProvider;
    }

    public void setMediaProvider(String mediaProvider) {
        this.mediaProvider = mediaProvider;
    }

    @Override
    public Date getCreateDate() {
        return createDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public CallDisposition getSipCallDisposition() {
        return sipCallDisposition;
    }

    public void setSipCallDisposition(CallDisposition sipCallDisposition) {
        this.sipCallDisposition = sipCallDisposition;
    }

    /**
     * Maps the call to the client-facing object. ESTABLISHED is exported as "TALK", and other
     * states by their enum name. Caller and callee names pass through TextUtils.sanitize. The
     * caller's visible name is left out when the caller is taken from P-Asserted-Identity.
     */
    @Override
    public TransferObject toTransferObject() {
        if (logger.isDebugEnabled()) {
            logger.info("toTransferObject");
        }
        TransferObject object = new TransferObject();
        if (logger.isDebugEnabled()) {
            logger.info("call: id: " + id + " state: " + state + " callee: " + callee + " cost: " + cost + " sip_state: " + lastResponseStatusCode + " isVideoCall: " + isVideoCall + " caller: " + caller + " calleeVisibleName: " + calleeVisibleName + " callerVisibleName: " + callerVisibleName);
        }
        object.setString("id", id);
        object.setString("state", SoftphoneCallState.ESTABLISHED.equals(state) ? "TALK" : state + "");
        object.setInteger("sip_state", lastResponseStatusCode);
        object.setBoolean("incoming", incoming);

        if (callee != null) {
            object.setString("callee", TextUtils.sanitize(callee));
        }

        if (caller != null) {
            object.setString("caller", TextUtils.sanitize(caller));
        }

        if (calleeVisibleName != null) {
            object.setString("visibleNameCallee", TextUtils.sanitize(calleeVisibleName));
        }

        if (callerVisibleName != null && !Settings.FETCH_CALLER_FROM_PAI.getValue()) {
            object.setString("visibleNameCaller", TextUtils.sanitize(callerVisibleName));
        }
        //Video state
        if (sipMediaSession.getVideoSession() != null) {
            object.setString("state_video", sipMediaSession.getVideoSession().getSdpState() + "");
        }

        //P-Asserted-Identity
        if (pAssertedIdentity != null) {
            object.setString("pAssertedIdentity", pAssertedIdentity);
        }
        object.setString("cost", cost);

        return object;
    }

    @Override
    public String toString() {
        return "SipCall{" +
                "id='" + id + '\'' +
                ", cost='" + cost + '\'' +
                ", callee='" + callee + '\'' +
                ", calleeVisibleName='" + calleeVisibleName + '\'' +
                ", caller='" + caller + '\'' +
                ", callerVisibleName='" + callerVisibleName + '\'' +
                ", isVideoCall=" + isVideoCall +
                ", incoming=" + incoming +
                ", terminated=" + terminated +
                ", state=" + state +
                ", lastResponseStatusCode=" + lastResponseStatusCode +
                '}';
    }

    public Codecs getCodecs() {
        return codecs;
    }

    /**
     * Removes the named codec from this call's codec set only.
     */
    public void disableRtcAta(String codec) {
        codecs.disable(codec);
    }

    /**
     * Milliseconds between start and end, or 0 if either is missing. Example: start at 1000 ms and
     * end at 61000 ms give 60000.
     */
    public Long getDuration() {
        return endDate != null && startDate != null ? endDate.getTime() - startDate.getTime() : 0;
    }

    /**
     * The file name is built from the template using this call's data.
     */
    @Override
    public String getRecordFileName(String recordFileNameTemplate) {
        return RecordFileNames.buildFileName(this, recordFileNameTemplate);
    }

    @Override
    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    @Override
    public String getRtmpStream() {
        return rtmpStream;
    }

    public void setRtmpStream(String rtmpStream) {
        this.rtmpStream = rtmpStream;
    }

    @Override
    public RtmpStreamStatus getRtmpStreamStatus() {
        return rtmpStreamStatus;
    }

    public void setRtmpStreamStatus(RtmpStreamStatus rtmpStreamStatus) {
        this.rtmpStreamStatus = rtmpStreamStatus;
    }

    /**
     * Allowed only while ESTABLISHED; a wrong state is reported as FileNotFoundException carrying
     * the state in its message.
     */
    @Override
    public void injectSound(String file) throws FileNotFoundException {
        if (SoftphoneCallState.ESTABLISHED.equals(getState())) {
            sipMediaSession.startInjectSound(file, false);
        } else {
            throw new FileNotFoundException("Call is in a bad state " + getState());
        }

    }

    /**
     * Injects the named stream into the SIP session only while ESTABLISHED; otherwise throws
     * StreamNotFoundException with the state.
     */
    @Override
    public void injectStream(String streamName) throws Exception {
        if (SoftphoneCallState.ESTABLISHED.equals(getState())) {
            sipMediaSession.injectStream(streamName);
        } else {
            throw new StreamNotFoundException("Call is in a bad state " + getState());
        }
    }

    /**
     * Same state rule as injectStream, with the same exception type for a wrong state.
     */
    @Override
    public void terminateInjectStream() throws StreamNotFoundException, FormatNotSupportedException {
        if (SoftphoneCallState.ESTABLISHED.equals(getState())) {
            sipMediaSession.terminateInjectStream();
        } else {
            throw new StreamNotFoundException("Call is in a bad state " + getState());
        }
    }

    @Override
    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    /**
     * True when a non-empty stream name was set, e.g. by applyCallParams.
     */
    public boolean wrapMediaAsStream() {
        return !Strings.isNullOrEmpty(streamName);
    }

    public CallParams getCallParams() {
        return callParams;
    }

    public void setCallParams(CallParams callParams) {
        this.callParams = callParams;
    }

    public String getCallHangupReason() {
        return callHangupReason;
    }

    public void setCallHangupReason(String callHangupReason) {
        this.callHangupReason = callHangupReason;
    }

    @Override
    public String getLocalAudioCodec() {
        return localAudioCodec;
    }

    @Override
    public void setLocalAudioCodec(String localAudioCodec) {
        this.localAudioCodec = localAudioCodec;
    }

    @Override
    public String getLocalVideoCodec() {
        return localVideoCodec;
    }

    @Override
    public void setLocalVideoCodec(String localVideoCodec) {
        this.localVideoCodec = localVideoCodec;
    }

    @Override
    public Integer getLocalWidth() {
        return localWidth;
    }

    @Override
    public void setLocalWidth(Integer localWidth) {
        this.localWidth = localWidth;
    }

    @Override
    public Integer getLocalHeight() {
        return localHeight;
    }

    @Override
    public void setLocalHeight(Integer localHeight) {
        this.localHeight = localHeight;
    }

    @Override
    public String getRemoteAudioCodec() {
        return remoteAudioCodec;
    }

    @Override
    public void setRemoteAudioCodec(String remoteAudioCodec) {
        this.remoteAudioCodec = remoteAudioCodec;
    }

    @Override
    public String getRemoteVideoCodec() {
        return remoteVideoCodec;
    }

    @Override
    public void setRemoteVideoCodec(String remoteVideoCodec) {
        this.remoteVideoCodec = remoteVideoCodec;
    }

    @Override
    public Integer getRemoteWidth() {
        return remoteWidth;
    }

    @Override
    public void setRemoteWidth(Integer remoteWidth) {
        this.remoteWidth = remoteWidth;
    }

    @Override
    public Integer getRemoteHeight() {
        return remoteHeight;
    }

    @Override
    public void setRemoteHeight(Integer remoteHeight) {
        this.remoteHeight = remoteHeight;
    }

    /**
     * Copies the RTMP URL, RTMP stream and stream name from the parameters into the SIP media
     * session, and the stream values into this call. The call's own rtmpUrl field keeps its
     * constructor value. The parameters object is then kept for later lookup.
     */
    public void applyCallParams(CallParams callParams) {
        //RTMP stream or url
        getSipMediaSession().setRtmpUrl(callParams.getRtmpUrl());
        getSipMediaSession().setRtmpStream(callParams.getRtmpStream());
        setRtmpStream(callParams.getRtmpStream());
        setStreamName(callParams.getStreamName());
        getSipMediaSession().setSipMediaStreamName(callParams.getStreamName());

        setCallParams(callParams);
    }

    /**
     * A null filter matches every call, and each null filter field acts as a wildcard. Status is
     * compared with the state's enum name. Example: a filter with status "ESTABLISHED" and caller
     * "100" matches an established call from caller "100", but status "TALK" never matches.
     */
    @Override
    public boolean matchesFilter(SipCallFilter filter) {
        if (filter == null) {
            return true;
        }
        boolean callIdMatched =  filter.getCallId() == null || filter.getCallId().equals(getId());
        boolean calleeMatched = filter.getCallee() == null || filter.getCallee().equals(getCallee());
        boolean rtmpUrlMatched = filter.getRtmpUrl() == null || filter.getRtmpUrl().equals(getRtmpUrl());
        boolean statusMatched = filter.getStatus() == null || filter.getStatus().equals(getState().toString());
        boolean callerMatched = filter.getCaller() == null || filter.getCaller().equals(getCaller());
        return callIdMatched && calleeMatched && rtmpUrlMatched && statusMatched && callerMatched;
    }
}
