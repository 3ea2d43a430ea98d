/*
 * Pulls a stream from a remote RTSP server over one Netty TCP connection and republishes it into
 * the local media engine. init sends OPTIONS, and each 200 OK passed to handleResponse moves
 * rtspState forward and sends the next request: OPTIONS, then DESCRIBE, then SETUP for audio
 * and/or video, then PLAY. After DESCRIBE the stream is published locally, and SETUP starts only
 * when call receives setRemoteSDP with the local media ports. Interleaved RTP and RTCP frames
 * arrive through onInterleavedPacket and are routed by the channel numbers taken from the SETUP
 * replies. A 401 reply stores the challenge so that every later request is signed, and
 * shutdownInternal sends TEARDOWN and frees the port and the connection.
 */
package com.norvanix.server.remote.rtsp;

import com.norvanix.participant.JitterBuffer;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpReport;
import com.norvanix.rtp.packet.ReceiverReport;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.rtsp.codec.InterleavedFrame;
import com.norvanix.rtsp.RtspPipelineFactory;
import com.norvanix.rtsp.codec.RtspRequest;
import com.norvanix.rtsp.codec.RtspRequestHelper;
import com.norvanix.sdk.config.RtspCredentials;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.IAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.RtspAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.port.RtspPortManagerHolder;
import com.norvanix.server.remote.AgentInitException;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.AgentState;
import com.norvanix.server.remote.BaseAgent;
import com.norvanix.server.rtsp.RtspUtils;
import com.norvanix.util.AmfConverter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import gov.nist.javax.sdp.MediaDescriptionImpl;
import gov.nist.javax.sdp.fields.AttributeField;
import gov.nist.javax.sdp.parser.SDPAnnounceParser;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.RtspAuthenticationHelperImpl;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.WWWAuthenticate;
import gov.nist.javax.sip.parser.WWWAuthenticateParser;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.NotImplementedException;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.rtsp.RtspMethods;
import org.jboss.netty.handler.codec.rtsp.RtspResponseStatuses;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTSP client
 */
public class RtspAgent extends BaseAgent {

    /**
     * Passed as the source address with every interleaved packet handed to the local engine;
     * interleaved data arrives on the TCP channel, so there is no per-packet UDP sender to pass
     * instead.
     */
    private static final InetSocketAddress anyAddress = new InetSocketAddress("0.0.0.0", 554);

    private static Logger log = LoggerFactory.getLogger("RtspAgent");
    /**
     * Used in sendRequest whenever the target URI has no explicit port, that is when getPort()
     * returns -1.
     */
    private static int defaultPort = 554;

    /**
     * Stays null when the setting is empty, and filterCodecs then returns the SDP unchanged;
     * entries are split on commas without trimming and matched as substrings of audio attribute
     * values.
     */
    private static String[] stripAudioCodecs;

    static {
        // Runs once when the class loads, so a later change to this setting does not reach agents
        // created afterwards.
        String audioCodecs = Settings.RTSP_CLIENT_STRIP_AUDIO_CODECS.getValue();
        if (!Strings.isNullOrEmpty(audioCodecs)) {
            stripAudioCodecs = audioCodecs.split(",");
        }
    }

    /**
     * The target that connections are made to; handleRedirect replaces it, while the inherited uri
     * keeps the URI given at construction for credential lookup and filtering.
     */
    protected URI rtspUri;//wanted uri
    private ClientBootstrap bootstrap;
    private Channel channel = null;

    /**
     * Drives handleResponse: a 200 OK means something different in each state, and the channel
     * close listener also reads it to decide between reconnecting, ignoring the close or shutting
     * down.
     */
    private RtspAgentState rtspState = RtspAgentState.NEW;
    /**
     * Makes sendRequest block until the connect attempt completes; a new latch is made only when
     * none exists or the previous one has already been counted down.
     */
    private CountDownLatch connectLatch;

    /**
     * True means RTP travels inside the RTSP TCP connection; switchToTcp and switchToInterleaved
     * set it to true, and nothing sets it back to false.
     */
    private boolean interleaved;
    private boolean failOnErrorTrack;

    /**
     * Set when the channel closes during a transport switch, so that onSetupDone sends PLAY
     * directly instead of asking the local side again.
     */
    private boolean reconnectPending = false;

    /**
     * When false, incoming RTCP is decoded but dropped, and no receiver reports are sent back.
     */
    private boolean interleavedRtcp = false;

    // session refresh
    private boolean sessionRefreshPending = false;
    /**
     * Counts GET_PARAMETER requests sent since the last 200 OK; it is reset on a 200 OK, or on an
     * error reply when failOnErrorTrack is off.
     */
    private int refreshCount = 0;
    private int refreshRequestsLimit = 0;

    /**
     * Stays -1 until the first request is written; keepAliveSent exposes it.
     */
    private long lastRequestTime = -1L;

    private RtspRequestHelper requestBuilder;

    /**
     * Index 0 holds the audio control URL and index 1 the video control URL from the remote SDP,
     * with an empty string meaning the track is absent.
     */
    private String[] tracks;
    /**
     * Local receive ports in the order audio, video, filled from the local SDP; while both are 0
     * the DESCRIBE reply publishes the stream instead of starting SETUP.
     */
    private int[] sdpPorts = {0, 0};
    /**
     * Interleaved channel pair {RTP, RTCP} for audio, taken from the SETUP reply's Transport
     * header; it stays {-1, -1} until that reply arrives.
     */
    private Integer[] audioTransportPorts = {-1, -1};
    private Integer[] videoTransportPorts = {-1, -1};
    /**
     * Supplies the channel part of each SETUP request by media index, 0 for audio and 1 for video.
     */
    private InterleavedChannelPicker transportHeaders = new InterleavedChannelPicker();

    private String remoteSdp;
    private boolean closed = false;

    private InetAddress clientAddress;
    /**
     * Kept so that a 401 reply can resend the same request object with a bumped CSeq and an
     * Authorization header.
     */
    private RtspRequest lastRequest;
    private RtspAuthenticationHelperImpl authHelper = new RtspAuthenticationHelperImpl();
    /**
     * Counts 401 replies in a row and is reset by any 200 OK; the check runs before the increment,
     * so four retries are made and the fifth 401 fails the connection (0→1→2→3→4, then 4 > 3).
     */
    private int unauthorizedCount = 0;
    /**
     * Rebuilt for every request by buildAuthHeader, because a digest depends on the method and the
     * URI.
     */
    private String authHeader = "";
    /**
     * User name and password from the URI's user-info part; null when extractCredentials throws.
     */
    private String[] credentials;
    /**
     * Set from the DESCRIBE reply; when it is non-empty it replaces the request URI in the digest
     * and in PLAY.
     */
    private String contentBase = "";
    /**
     * Once set by the first 401, every later request gets an Authorization header built from this
     * challenge.
     */
    private DefaultHttpResponse unauthorizedResponse = null;
    private String userName = "";
    private String password = "";

    /**
     * Filled from the Public header of the OPTIONS reply with whitespace removed; while it is
     * empty, isMethodSupported treats every method as allowed.
     */
    private List<String> supportedMethods = new ArrayList<String>();
    private RtpQueues rtpQueues = new RtpQueues();

    /**
     * Stays null if the SDP fails to parse, in which case hasMedia reports no media of either
     * type.
     */
    private SessionDescription remoteSessionDescription;

    /**
     * Reads the interleaving, refresh and failure settings once at construction; an agent keeps
     * the values it started with.
     */
    public RtspAgent(AgentFilter filter, AgentListener listener) throws PortAllocationException, URISyntaxException {
        super(filter, RtspAgentRegistry.getInstance());
        stream.setMediaProvider("RTSP");
        stream.setMediaType("pull");
        addListener(listener);

        requestBuilder = new RtspRequestHelper(uri);
        interleaved = Settings.RTSP_INTERLEAVED_MODE.getValue();
        interleavedRtcp = Settings.RTSP_INTERLEAVED_ENABLE_RTCP.getValue();
        refreshRequestsLimit = Settings.RTSP_REFRESH_REQUESTS_LIMIT.getValue();
        failOnErrorTrack = Settings.RTSP_FAIL_ON_ERROR_TRACK.getValue();
        clientAddress = Settings.RTSP_CLIENT_ADDRESS.getValue();
        rtspUri = uri;
        try {
            // Throws when the URI has no "@" or no single colon in its user info; the exception is
            // only logged, and credentials stays null.
            credentials = extractCredentials(uri.toString());
        } catch (Exception e) {
            log.info("No credentials found");
        }
        setName("RTSP-AGENT-" + getClientId());
        // The cool-off length is the activity timeout multiplied by the cool-off period setting;
        // for example, a timeout of 10 and a period of 3 give 30.
        configureActivity(Settings.RTSP_ACTIVITY_TIMER_TIMEOUT.getValue(), Settings.RTSP_ACTIVITY_TIMER_TIMEOUT.getValue() * Settings.RTSP_ACTIVITY_TIMER_COOL_OFF_PERIOD.getValue());
    }


    // It's helper method to generate md5 digest.
    public static void main(String[] args) throws Exception {
        final String realm = "DCS-7010L";
        final String uri = "rtsp://203.0.113.36/live1.sdp/track2";
        final String nonce = "a0b9253c152e879fcf30c1823fff75a0";
        final String login = "admin";
        final String pwd = "PASSWORD";
        final String method = "SETUP";
        // Digest response without qop: HA1 = md5(login:realm:pwd), HA2 = md5(method:uri), and the
        // result is md5(HA1:nonce:HA2).
        String digest = md5(md5(login + ":" + realm + ":" + pwd) + ":" + nonce + ":" + md5(method + ":" + uri));
        System.out.println(digest);
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters.
     */
    static String md5(String md5) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return toHex(md.digest(md5.getBytes()));
    }

    static String toHex(byte[] code) {
        StringBuffer hexString = new StringBuffer();
        for (byte b : code) {
            // Formatter treats a Byte as 8-bit unsigned for %x, so a negative byte such as -1
            // becomes "ff" and each byte gives exactly two digits.
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString().toLowerCase();
    }


    /**
     * Initializes the agent and communicates with Media engine
     *
     * @throws AgentInitException in case of error
     */
    @Override
    public synchronized void init(IStreamProfile profile) throws AgentInitException {
        super.init(profile);
        createBootstrap();
        // After a transport switch the local connection already exists, so only the first init
        // registers with the local server and calls start.
        if (!RtspAgentState.SWITCHING_TRANSPORT.equals(rtspState)) {
            // connect to the local server
            Connection connection = new Connection();
            connection.setMediaProviders(Lists.newArrayList("RTSP"));
            connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
            local.connection(this, connection);
            start();
        }
        // Must be CONNECTING before the send, because sendRequest opens a new TCP connection only
        // in this state.
        rtspState = RtspAgentState.CONNECTING;
        try {
            sendRequest(requestBuilder.createOptions());
        } catch (AgentInitException e) {
            for (AgentListener listener : listeners) {
                listener.onConnectionFailed();
            }
            throw e;
        }
    }

    @Override
    protected int allocatePort() throws PortAllocationException {
        return RtspPortManagerHolder.getPortManager().allocate();
    }

    @Override
    public synchronized void shutdownInternal() {
        // Makes shutdown idempotent, since failure paths and the close listener may both reach it.
        if (closed)
            return;
        log.info("Shutdown");
        try {
            // if the channel is closed then it's not possible to send anything
            if (!rtspState.equals(RtspAgentState.CONNECTING)) {
                // TEARDOWN only makes sense once a Session id was received; the state is set first
                // so that the close listener sees TEARDOWN_SENT and does not report a failure.
                if (requestBuilder.hasSession()) {
                    rtspState = RtspAgentState.TEARDOWN_SENT;
                    if (channel.isOpen() && channel.isConnected()) {
                        sendRequest(requestBuilder.createTeardown());
                    }
                }
            }
        } catch (Throwable e) {
            log.error("Failed to send TEARDOWN request to server!", e);
        } finally {
            // Runs even when TEARDOWN throws, so the agent is always deregistered, its port freed
            // and the local client disconnected; DISCONNECTED is set so that a later close event
            // is ignored.
            storage.removeAgent(this);
            releaseResources();
            freeRtspPort(listeningPort);

            log.info("Disconnect from media engine");
            local.disconnect(this, "Normal disconnect");
            rtspState = RtspAgentState.DISCONNECTED;

            closed = true;
        }
    }

    private void createBootstrap() {
        // Binds the outgoing TCP socket to the configured client address and to the port allocated
        // for this agent.
        final InetSocketAddress local = new InetSocketAddress(clientAddress, listeningPort);

        // Each bootstrap gets its own cached thread pools, which releaseResources shuts down; init
        // after a transport switch builds a new one.
        bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setOption("localAddress", local);
        bootstrap.setPipelineFactory(new RtspPipelineFactory(this));
    }

    private void releaseResources() {
        if (channel != null && channel.isOpen()) {
            channel.close();
        }
        bootstrap.releaseExternalResources();
    }

    private void freeRtspPort(int port) {
        RtspPortManagerHolder.getPortManager().release(port);
        if (log.isDebugEnabled()) {
            log.info("freeRtspPort: " + port);
        }
    }

    /**
     * Opens the TCP connection on demand, but only in CONNECTING; any other state with no
     * connected channel means the server side is gone and the call throws.
     */
    private void sendRequest(RtspRequest request) throws AgentInitException {
        if (channel == null || !channel.isConnected()) {
            if (!rtspState.equals(RtspAgentState.CONNECTING)) {
                throw new AgentInitException("Connection to server was closed");
            }
            // establish TCP connection
            channel = null;
            // creating the connection to server
            if (log.isDebugEnabled()) {
                log.debug("Rtsp connection attempt to " + rtspUri.toASCIIString());
            }
            int port = rtspUri.getPort() != -1 ? rtspUri.getPort() : defaultPort;
            final InetSocketAddress remote = new InetSocketAddress(rtspUri.getHost(), port);
            final ChannelFuture channelFuture = bootstrap.connect(remote);
            // A latch left with count 1 is reused; a used one is replaced, so each wait has its
            // own countdown.
            if (connectLatch == null || connectLatch.getCount() == 0) {
                connectLatch = null;
                connectLatch = new CountDownLatch(1);
            }
            channelFuture.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    log.debug("operationComplete");
                    if (future.isSuccess()) {
                        // Assigned on the I/O thread before countDown; the latch gives the waiting
                        // thread a happens-before edge, so it sees this value after await.
                        channel = future.getChannel();
                        // handling channel close events
                        channel.getCloseFuture().addListener(new ChannelFutureListener() {
                            @Override
                            public void operationComplete(ChannelFuture future) throws Exception {
                                log.info("Channel closed");
                                // if it was forced redirect then do not call shutdown
                                if (rtspState.equals(RtspAgentState.REDIRECT)) {
                                    return;
                                }
                                // A close caused by switchToInterleaved schedules init on a new
                                // timer thread 1000 ms later, which re-runs OPTIONS and DESCRIBE
                                // over a fresh connection.
                                if (rtspState.equals(RtspAgentState.SWITCHING_TRANSPORT) && interleaved) {
                                    reconnectPending = true;
                                    new Timer("INTERLEAVED-CONNECTION-TRIGER-" + rtspUri.toASCIIString()).schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            try {
                                                init(profile);
                                            } catch (AgentInitException e) {
                                                log.error("Can't switch to interleaved!", e);
                                                shutdown();
                                            }
                                        }
                                    }, 1000L);
                                } else {
                                    // wait for TEARDOWN_SENT
                                    if (!rtspState.equals(RtspAgentState.TEARDOWN_SENT)
                                            // it will be triggered with previous call of shutdown
                                            && !rtspState.equals(RtspAgentState.DISCONNECTED)) {
                                        // Losing the connection before OPTIONS succeeded counts as
                                        // a connection failure; later losses count as a play
                                        // failure.
                                        if (rtspState.equals(RtspAgentState.CONNECTING)) {
                                            try {
                                                for (AgentListener listener : listeners) {
                                                    listener.onConnectionFailed();
                                                }
                                            } catch (Exception e) {
                                                log.warn("Failed to notify listeners");
                                            }
                                        } else {
                                            notifyPlayFailed("Stream failed");
                                        }
                                        shutdown();
                                    }
                                }
                            }
                        });
                    }
                    // Counted down on failure too, so that await returns and the null channel
                    // turns into an exception below.
                    connectLatch.countDown();
                }
            });
            try {
                // Has no timeout and returns only when Netty completes the connect future.
                connectLatch.await();
            } catch (InterruptedException e) {
                throw new AgentInitException("Interrupted while waiting for streaming connection to arrive.");
            }
            if (channel == null) {
                throw new AgentInitException("Can not connect to " + remote);
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Sending request " + request.toString());
        }
        try {
            // The header is added right before writing; if the stored challenge cannot be parsed
            // the agent shuts down and this request is never sent.
            addAuthHeader(request);
        } catch (ParseException e) {
            log.error("Exception caught while setting auth header", e);
            // it will be correctly handled by shutdown() in channel.close handler
            shutdown();
            return;
        }
        channel.write(request);
        // Recorded after the write so that a 401 reply can resend exactly this request, and so
        // that keepAliveSent tracks the last write.
        lastRequest = request;
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Shared failure path for replies that RtspUtils.validateResponse rejects.
     */
    private void failPlay(String reason) {
        log.warn(reason);
        notifyPlayFailed("Stream failed");
        shutdown();
    }

    /**
     * Dispatch response
     *
     * @param response
     */
    public void handleResponse(DefaultHttpResponse response) {
        if (log.isTraceEnabled()) {
            log.trace("RtspClient received response " + response.toString());
        }
        // Validation takes the current state and Content-Base into account; any non-null message
        // ends the session before the status code is examined.
        String errorMessage = RtspUtils.validateResponse(response, rtspState, contentBase);
        if (errorMessage != null) {
            failPlay(errorMessage);
            return;
        }
        if (response.getStatus().equals(HttpResponseStatus.OK)) {
            unauthorizedCount = 0;
            // While a refresh is outstanding, a 200 OK is taken as the GET_PARAMETER reply and
            // does not move the state machine forward.
            if (sessionRefreshPending) {
                if (log.isDebugEnabled()) {
                    log.debug("Received session refresh response " + getClientId());
                }
                sessionRefreshPending = false;
                refreshCount = 0;
            } else {
                // An empty Session header keeps the session id already held by requestBuilder.
                String responseSessionId = RtspUtils.stripParameters(response.getHeader("Session"));
                if (!Strings.isNullOrEmpty(responseSessionId)) {
                    requestBuilder.setSessionId(responseSessionId);
                }
                if (rtspState.equals(RtspAgentState.CONNECTING)) {
                    String methods = response.getHeader("Public");
                    log.info("Public header: " + methods);
                    if (!Strings.isNullOrEmpty(methods)) {
                        // For example, "OPTIONS, DESCRIBE, SETUP" becomes OPTIONS, DESCRIBE and
                        // SETUP with the spaces removed, ready for isMethodSupported.
                        String[] providedMethods = methods.split(",");
                        for (String providedMethod : providedMethods) {
                            supportedMethods.add(providedMethod.replaceAll("\\s", ""));
                        }
                    }
                    try {
                        sendRequest(requestBuilder.createDescribe());
                        // The state moves to DESCRIBE only if the send succeeded.
                        rtspState = RtspAgentState.DESCRIBE;
                    } catch (Throwable e) {
                        log.error("Failed to send DESCRIBE request to server!", e);
                        shutdown();
                    }
                } else if (rtspState.equals(RtspAgentState.DESCRIBE)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Received 200OK response on our DESCRIBE");
                    }
                    contentBase = response.getHeader("Content-Base");
                    if (!Strings.isNullOrEmpty(contentBase)) {
                        requestBuilder.setCurrentUri(contentBase);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("set content-base: " + contentBase);
                    }
                    // Non-zero ports mean setRemoteSDP already arrived before this DESCRIBE, as
                    // after a redirect or a transport switch re-init, so SETUP starts at once and
                    // the stream is not published again.
                    if (sdpPorts[0] != 0 || sdpPorts[1] != 0) {
                        setupTracks();
                    } else {
                        remoteSdp = RtspUtils.responseBody(response);
                        tracks = RtspUtils.getControlUrls(remoteSdp);
                        parseSdp(remoteSdp);
                        // With neither an audio nor a video control URL there is nothing to SETUP.
                        if (tracks[0].isEmpty() && tracks[1].isEmpty()) {
                            log.warn("Can't extract tracks from response sdp: " + remoteSdp);
                            notifyPlayFailed("Stream failed");
                            shutdown();
                        } else {
                            // Publishes with a fresh media session id and the codec-filtered SDP;
                            // SETUP does not start here but when call receives setRemoteSDP.
                            Stream stream = new Stream();
                            stream.setMediaSessionId(UUID.randomUUID().toString());
                            stream.setName(this.stream.getName());
                            stream.setMediaProvider("RTSP");
                            stream.setMediaType("pull");
                            stream.setSdp(filterCodecs(remoteSdp));
                            stream.setPublished(true);
                            // filterCodecs above may remove the audio section from
                            // remoteSessionDescription, so hasAudio is false when every audio line
                            // was stripped.
                            stream.setHasAudio(hasMedia("audio"));
                            stream.setHasVideo(hasMedia("video"));
                            stream.setRecord(Settings.RECORD_RTSP_STREAMS.getValue());
                            local.publishStream(this, stream);
                        }
                    }
                } else if (rtspState.equals(RtspAgentState.SETUP_AUDIO)) {
                    // Only interleaved mode needs channel numbers; a Transport header without them
                    // leaves the previous pair in place.
                    if (interleaved) {
                        Integer[] channels = RtspUtils.parseInterleavedChannels(response.getHeader("Transport"));
                        if (channels != null) {
                            audioTransportPorts = channels;
                        }
                    }
                    // SDP with audio first and both tracks: audio SETUP, then video SETUP, then
                    // done. With video first, the video branch below sends the audio SETUP, and
                    // this branch then finishes.
                    if (hasVideoTrack() && RtspUtils.isAudioFirst(remoteSdp)) {
                        sendSetup(RtspAgentState.SETUP_VIDEO);
                    } else {
                        onSetupDone();
                    }
                } else if (rtspState.equals(RtspAgentState.SETUP_VIDEO)) {
                    if (interleaved) {
                        Integer[] channels = RtspUtils.parseInterleavedChannels(response.getHeader("Transport"));
                        if (channels != null) {
                            videoTransportPorts = channels;
                        }
                    }
                    // Mirror of the audio branch: with video listed first, audio is set up second.
                    if (hasAudioTrack() && !RtspUtils.isAudioFirst(remoteSdp)) {
                        sendSetup(RtspAgentState.SETUP_AUDIO);
                    } else {
                        onSetupDone();
                    }
                } else if (rtspState.equals(RtspAgentState.PLAY_SENT)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Received 200OK response on PLAY request");
                    }
                    // PLAYING also guards play against sending a second PLAY.
                    rtspState = RtspAgentState.PLAYING;
                } else if (rtspState.equals(RtspAgentState.PLAYING)) {
                    log.info("Received RTSP message while in PLAYING state");
                }
            }
        } else if (response.getStatus().equals(RtspResponseStatuses.UNAUTHORIZED)) {
            // Stored as the challenge for every later Authorization header.
            unauthorizedResponse = response;
            if (unauthorizedCount > 3) {
                for (AgentListener listener : listeners) {
                    listener.onConnectionFailed();
                }
                shutdown();
            } else {
                unauthorizedCount++;
                // Credentials registered for the URI given at construction take priority over
                // those embedded in the URI.
                RtspCredentials.RtspCredential auth = RtspCredentials.getInstance().getCredential(uri.toString());
                if (auth != null) {
                    sendAuthRequest(auth.getUsername(), auth.getPassword());
                } else {
                    try {
                        // Throws when credentials is null, which is reported as a connection
                        // failure.
                        sendAuthRequest(credentials[0], credentials[1]);
                    } catch (Exception e) {
                        for (AgentListener listener : listeners) {
                            listener.onConnectionFailed();
                        }
                        shutdown();
                    }
                }
            }
        } else if (response.getStatus().equals(RtspResponseStatuses.UNSUPPORTED_TRANSPORT)) {
            // The server rejected the UDP transport; if interleaved is already in use there is no
            // other transport to fall back to.
            if (interleaved) {
                log.error("Received UNSUPPORTED_TRANSPORT while in interleaved mode, aborting");
                shutdown();
            } else {
                switchToTcp();
            }
        } else if (response.getStatus().equals(HttpResponseStatus.NOT_FOUND)) {
            // Listeners are told the stream is missing, but the agent is not shut down here.
            for (AgentListener listener : listeners) {
                listener.onNotFound(stream.getName());
            }
        } else if (response.getStatus().equals(HttpResponseStatus.FOUND)) {
            handleRedirect(response);
        } else {
            if (failOnErrorTrack) {
                log.error("Received bad response " + response.getStatus() + ", aborting");
                // notify play failed to local client
                notifyPlayFailed("Stream failed");
                shutdown();
            } else {
                log.error("Received bad response " + response.getStatus());
                // With failOnErrorTrack off an error reply is tolerated, and the refresh
                // bookkeeping is cleared whichever request failed, so the error does not count
                // toward the refresh limit.
                sessionRefreshPending = false;
                refreshCount = 0;
            }
        }
    }

    private void parseSdp(String sdp) {
        try {
            // On failure the field keeps its previous value, null on first use; filterCodecs then
            // fails inside its own catch and returns the SDP unchanged.
            remoteSessionDescription = new SDPAnnounceParser(sdp).parse();
        } catch (Exception e) {
            log.warn("Failed to parse remote sdp", e);
        }
    }


    private void handleRedirect(DefaultHttpResponse response) {
        log.info("Received redirect " + response.getStatus());
        String location = response.getHeader("Location");
        // re-init the client having new host:port
        try {
            // REDIRECT is set before closing the channel so that the close listener returns
            // without shutting the agent down.
            rtspState = RtspAgentState.REDIRECT;
            if (channel != null && channel.isOpen()) {
                // Waits for the close so that sendRequest finds no connected channel and opens a
                // new one to the new host while in CONNECTING.
                channel.close().awaitUninterruptibly();
            }
            // The new server's OPTIONS reply refills the method list from scratch.
            supportedMethods.clear();
            rtspUri = new URI(location);
            requestBuilder = new RtspRequestHelper(rtspUri);
            rtspState = RtspAgentState.CONNECTING;
            // Restarts the whole flow at OPTIONS; a missing Location header makes new URI throw
            // and ends in connection failure.
            sendRequest(requestBuilder.createOptions());
        } catch (Exception e) {
            log.error("Can't replace RtspAgent", e);
            for (AgentListener listener : listeners) {
                listener.onConnectionFailed();
            }
            shutdown();
        }
    }


    private boolean hasAudioTrack() {
        // A track counts only if the local side gave it a positive port and the remote SDP has a
        // control URL for it.
        return (sdpPorts[0] > 0) && !"".equals(tracks[0]);
    }

    private boolean hasVideoTrack() {
        return (sdpPorts[1] > 0) && !"".equals(tracks[1]);
    }


    private void sendSetup(RtspAgentState state) {
        try {
            // Index 0 is audio and 1 is video, in tracks, sdpPorts and transportHeaders alike.
            int mediaIndex = state.equals(RtspAgentState.SETUP_AUDIO) ? 0 : 1;
            String channel = transportHeaders.pickChannel(mediaIndex, interleaved);
            sendRequest(requestBuilder.createSetup(tracks[mediaIndex], sdpPorts[mediaIndex], channel));
            // The state is set only after the send, so a reply is matched against the track it
            // belongs to.
            rtspState = state;
        } catch (Throwable e) {
            log.error("Can't send setup request", e);
            shutdown();
        }
    }

    private void onSetupDone() {
        // After a transport switch the local side is already playing, so PLAY is sent directly
        // instead of waiting for play from outside.
        if (reconnectPending) {
            play();
        } else {
            notifyReadyToPlay();
        }
    }

    @Override
    protected boolean doSessionRefresh() {
        // Without GET_PARAMETER in the server's Public list no refresh is sent, and false is
        // returned.
        if (!isMethodSupported(RtspMethods.GET_PARAMETER.getName())) {
            return false;
        }
        // With a limit of 2, calls one to three each send an unanswered request (count 1, 2, 3),
        // and the fourth call returns true because 3 > 2; a send failure also returns true.
        if (sessionRefreshPending && refreshCount > refreshRequestsLimit) {
            log.error("Didn't received server response on our " + refreshCount + " session refresh requests, aborting");
            return true;
        }
        try {
            if (log.isTraceEnabled()) {
                log.trace("Sending refresh request");
            }
            sessionRefreshPending = true;
            refreshCount++;
            sendRequest(requestBuilder.createGetParameter());
        } catch (Throwable e) {
            log.error("Can't send session refresh request ", e);
            return true;
        }
        return false;
    }

    private boolean shouldStopByActivity() {
        if (!hasSubscribers() && isTimerActivityCoolOffPeriodOver()) {
            log.info("Stop by activity timer");
            return true;
        } else {
            log.info("RtspAgent have subscribers");
            return false;
        }
    }

    private void sendAuthRequest(String username, String password) {
        log.info("sendAuthRequest " + username);

        try {
            // Stored in fields because buildAuthHeader reads them through the UserCredentials
            // callbacks for every later request.
            this.userName = username;
            this.password = password;
            // The resent request needs a new CSeq, so the last request object is updated in place
            // and written again.
            requestBuilder.incrementCseq(lastRequest);
            sendRequest(lastRequest);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            shutdown();
        }
    }

    private void buildAuthHeader(String uri, String method) throws ParseException {
        if (unauthorizedResponse == null) {
            return;
        }
        log.info("build auth header: " + userName + " " + uri + " " + method);
        // The stored challenge header value is re-prefixed with its name because the parser
        // expects a full header line.
        WWWAuthenticate authenticate = (WWWAuthenticate) (new WWWAuthenticateParser("WWW-Authenticate: " + unauthorizedResponse.getHeader("WWW-Authenticate")).parse());
        UserCredentials credentials = new UserCredentials() {
            @Override
            public String getUserName() {
                return userName;
            }

            @Override
            public String getPassword() {
                return password;
            }

            public String getSipDomain() {
                return null;
            }
        };

        if ("Digest".equals(authenticate.getScheme())) {
            // The helper returns a whole "Authorization: ..." header, so CR and LF are removed,
            // the name plus ": " (length + 2) is cut off and a space is put after each comma.
            authHeader = authHelper.getAuthorization(method, uri, null, authenticate, credentials, uniqueIdPart).toString().
                    replaceAll("\r", "").replaceAll("\n", "").substring("Authorization".length() + 2).replaceAll(",", ", ");
        } else {
            // For example, user "user" with password "pass" gives "Basic dXNlcjpwYXNz"; the bytes
            // use the platform default charset.
            authHeader = "Basic " + new String(Base64.encodeBase64((credentials.getUserName() + ":" + credentials.getPassword()).getBytes()));
        }
        log.info("built auth header: " + authenticate.getScheme());
    }

    private String[] extractCredentials(String uri) throws Exception {
        //Get part from schemeName to @
        String[] credentials = uri.substring(7, uri.indexOf("@")).split(":");
        // A password with a raw colon yields three parts and is rejected.
        if (credentials.length != 2) {
            log.error("Incorrect credentials in RTSP URI");
            throw new Exception("Incorrect credentials in RTSP URI");
        }
        String UTF8 = Charsets.UTF_8.toString();
        // Decoded only when percent escapes are present, so "p%40ss" becomes "p@ss".
        if (credentials[0].contains("%")) {
            credentials[0] = URLDecoder.decode(credentials[0], UTF8);
        }
        if (credentials[1].contains("%")) {
            credentials[1] = URLDecoder.decode(credentials[1], UTF8);
        }
        log.debug("Exctract credentials from URL. Login: " + credentials[0]);

        return credentials;
    }


    /**
     * Switches to interleaved transport after the server rejected the UDP transport
     */
    private void switchToTcp() {
        // Is only meaningful during SETUP; setupTracks then restarts from the first track in
        // interleaved mode on the same connection.
        interleaved = true;
        if (rtspState.equals(RtspAgentState.SETUP_AUDIO) || rtspState.equals(RtspAgentState.SETUP_VIDEO)) {
            setupTracks();
        } else {
            log.error("Can't switch protocol to TCP, aborting");
            shutdown();
        }
    }

    public void switchToInterleaved() {
        if (!interleaved) {
            interleaved = true;
            // SWITCHING_TRANSPORT is set before TEARDOWN so that the close caused by
            // releaseResources schedules a re-init instead of a failure.
            rtspState = RtspAgentState.SWITCHING_TRANSPORT;
            try {
                sendRequest(requestBuilder.createTeardown());
                //flush old session and reinit connection with the new session
                requestBuilder.reset();
            } catch (AgentInitException e) {
                log.error("Can't send TEARDOWN request while switching to interleaved!", e);
            } finally {
                releaseResources();
            }
        } else {
            log.error("Can't reset client to interleaved mode while in interleaved mode!");
            shutdown();
        }
    }


    /**
     * Receive interleaved mode packet
     *
     * @param packet
     */
    public void onInterleavedPacket(InterleavedFrame packet) {
        // Parsed before the channel is known, so RTCP frames are parsed as RTP too and the result
        // is discarded.
        RtpPacket rtp = RtpPacket.parse(packet.getPayload());
        short channel = packet.getChannel();
        // The short channel is compared with the unboxed Integer values, so -1 entries from an
        // unfinished SETUP do not hide a real channel number.
        if (channel == audioTransportPorts[1] || channel == videoTransportPorts[1]) {
            onRtcpPacket(packet);
        } else if (RtcpPacket.Type.find(packet.getPayload()[1]) != null) {
            // RTCP without separate channels
            packet.setChannel((short) (packet.getChannel() + 1));
            log.warn("RTP and RTCP port numbers are the same");
            onRtcpPacket(packet);
        } else {
            if (channel == audioTransportPorts[0]) {
                // Feeding the jitter buffer supplies the statistics that later receiver reports
                // are built from.
                rtpQueues.queueAudio(rtp);
                local.playAudioRtpPacket(this, stream, anyAddress, rtp);
            } else if (channel == videoTransportPorts[0]) {
                rtpQueues.queueVideo(rtp);
                local.playVideoRtpPacket(this, stream, anyAddress, rtp);
            } else {
                log.warn("Received interleaved message on unknown channel " + packet.getChannel());
            }
        }
    }

    private void onRtcpPacket(InterleavedFrame packet) {
        // Decoded even when RTCP is disabled; with nothing decodable the result is null and the
        // frame is dropped.
        RtcpCompound rtcp = decodeRtcp(packet.getPayload());
        if (interleavedRtcp && rtcp != null) {
            RtcpCompound report = null;
            short ch = packet.getChannel();
            // The reply goes back on the channel the RTCP arrived on. If the channel matches
            // neither stream, report stays null and no reply is sent.
            short resChannel = ch;
            if (ch == audioTransportPorts[1]) {
                // Incoming RTCP goes to the local engine, and a receiver report built from that
                // media's jitter buffer is returned to the server.
                local.playRtcpAudio(this, stream, anyAddress, rtcp);
                report = rtpQueues.buildRtcpReport(rtpQueues.audioPackets);
            } else if (ch == videoTransportPorts[1]) {
                local.playRtcpVideo(this, stream, anyAddress, rtcp);
                report = rtpQueues.buildRtcpReport(rtpQueues.videoPackets);
            }
            if (report != null) {
                sendInterleaved(report, resChannel);
            }
        } else if (log.isDebugEnabled()) {
            log.debug("Received rtcp packet, dropping");
        }
    }

    private RtcpCompound decodeRtcp(byte[] buffer) {
        ChannelBuffer cb = ChannelBuffers.wrappedBuffer(buffer);
        List<RtcpPacket> list = new ArrayList<RtcpPacket>();
        // Reads until the buffer is used up; packets that decode to null are skipped, and an empty
        // list gives null instead of an empty compound.
        while (cb.readableBytes() > 0) {
            try {
                RtcpPacket packet = RtcpPacket.decode(cb);
                if (packet != null) {
                    list.add(packet);
                }
            } catch (Exception e) {
                log.error("Exception caught while decoding RTCP packet.", e);
            }
        }
        if (!list.isEmpty()) {
            return new RtcpCompound(list);
        }
        return null;
    }


    /**
     * Dispatch RTSP request sent by server
     *
     * @param request
     */
    public void handleRequest(DefaultHttpRequest request) {
        // Server-initiated requests get no response.
        log.warn("RtspClient received request, silently dropping");
    }


    /**
     * Decides what stream is going to be setup.
     */
    private void setupTracks() {
        try {
            // Audio goes first only when the SDP lists it first; otherwise video goes first, and
            // audio alone is set up when there is no video.
            if (hasAudioTrack() && RtspUtils.isAudioFirst(remoteSdp)) {
                sendSetup(RtspAgentState.SETUP_AUDIO);
            } else if (hasVideoTrack()) {
                sendSetup(RtspAgentState.SETUP_VIDEO);
            } else if (hasAudioTrack()) {
                sendSetup(RtspAgentState.SETUP_AUDIO);
            } else {
                log.error("audioSdpPort:" + sdpPorts[0] + " audioTrack:" + tracks[0] + " videoSdpPort:" + sdpPorts[1] + " videoTrack " + tracks[1]);
                // The local side is told there are no common codecs, and the thrown Throwable is
                // caught just below to shut the agent down.
                notifyPlayFailed("No common codecs");
                throw new Throwable("Did not found corresponding trackId->mediaPort, aborting");
            }
        } catch (Throwable e) {
            log.error("Can't send setup request!", e);
            shutdown();
        }
    }

    private void addAuthHeader(RtspRequest request) throws ParseException {
        // No header is sent until a 401 challenge has been seen.
        if (unauthorizedResponse == null) {
            return;
        }
        String uri = request.getUri();
        // The digest covers Content-Base whenever it is set, whatever the request's own URI is.
        if (!Strings.isNullOrEmpty(contentBase)) {
            uri = contentBase;
        }
        buildAuthHeader(uri, request.getMethod().getName());
        // Removed first so that a resent request carries only one Authorization header.
        request.removeHeader("Authorization");
        request.addHeader("Authorization", authHeader);
        log.info("Set auth header");
    }

    private boolean hasMedia(String mediaType) {
        if (remoteSessionDescription != null) {

            try {
                for (Object o : remoteSessionDescription.getMediaDescriptions(false)) {
                    MediaDescriptionImpl media = (MediaDescriptionImpl) o;
                    // Matches the SDP m= media type case-insensitively.
                    if (media.getMedia().getMediaType().equalsIgnoreCase(mediaType)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to get media type " + mediaType + " from SDP object ", e);
            }
        }
        return false;
    }

    private String filterCodecs(String sdp) {
        if (stripAudioCodecs != null) {
            try {
                // Assumes a parsed SDP; with a null description the exception is logged and the
                // unmodified SDP is returned.
                for (Object o : remoteSessionDescription.getMediaDescriptions(false)) {
                    MediaDescriptionImpl media = (MediaDescriptionImpl) o;
                    if (media.getMedia().getMediaType().equals("audio")) {
                        if (!isAudioAllowed(media.getAttributeFields())) {
                            // Only the first rejected audio section is removed; returning right
                            // after the removal stops the loop over the changed list, and the
                            // re-serialized SDP replaces the server's text.
                            remoteSessionDescription.getMediaDescriptions(false).remove(o);
                            return remoteSessionDescription.toString();
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Audio SDP codec validation error", e);
            }
        }
        return sdp;
    }

    /**
     * Tries to find audio codecs in the filtered out codecs list
     *
     * @param audioAttributes
     * @throws SdpParseException
     */
    private boolean isAudioAllowed(Vector audioAttributes) throws SdpParseException {

        if (log.isDebugEnabled() && audioAttributes.isEmpty()) {
            log.debug("No audio specified in SDP!");
        }

        for (Object audioAttObject : audioAttributes) {
            AttributeField audioAtt = (AttributeField) audioAttObject;
            if (audioAtt != null) {
                String attrName = audioAtt.getName();
                String attValue = audioAtt.getValue();//payload
                if (log.isDebugEnabled()) {
                    log.debug("Audio attribute " + attValue + ", att:" + attrName);
                }
                if (attValue != null) {
                    for (String strippedAudioCodec : stripAudioCodecs) {
                        if (attValue.contains(strippedAudioCodec)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }


    public boolean isInterleaved() {
        return interleaved;
    }

    @Override
    public void call(String methodName, Object... params) {
        log.debug("Received command " + methodName);
        if (methodName.equals("setRemoteSDP")) {
            // params[1] carries the local SDP; its media ports, in the order audio then video,
            // give the ports for SETUP, which starts at once.
            sdpPorts = RtspUtils.parseMediaPorts(params[1].toString());
            setupTracks();
        } else if ("notifyPublishError".equals(methodName)) {
            shutdown();
        } else if ("notifyStreamStatusEvent".equals(methodName)) {
            // Replaces the agent's stream with the converted status object, so later getName calls
            // use the local engine's copy.
            stream = AmfConverter.convert((TransferObject) params[0]);
            if (StreamStatus.FAILED.equals(stream.getStatus())) {
                log.error("Stream failed");
                notifyPlayFailed("Stream failed");
                shutdown();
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
    public synchronized void play() {
        log.info("Send PLAY request " + getClientId());
        // Guards against a second PLAY while one is outstanding or playback is already running.
        if (!rtspState.equals(RtspAgentState.PLAYING) && !rtspState.equals(RtspAgentState.PLAY_SENT)) {
            try {
                rtspState = RtspAgentState.PLAY_SENT;
                // "npt=0.000-" asks for playback from the start with no end time.
                RtspRequest request = requestBuilder.createPlay("npt=0.000-");
                if (!Strings.isNullOrEmpty(contentBase)) {
                    request.setUri(contentBase);
                }
                sendRequest(request);
                log.debug("PLAY request sent " + request);
            } catch (Throwable e) {
                log.error("Can't send play request, aborting", e);
                shutdown();
            }
        }
    }

    @Override
    public AgentRole getRole() {
        // The agent feeds media into the local server, so it acts as the publisher there.
        return AgentRole.PUBLISHER;
    }

    public RtspAgentState getRtspState() {
        return rtspState;
    }

    private boolean hasSubscribers() {
        return local.hasSubscribers(stream.getName());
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
    public void disconnect(int code, String reason) {
        throw new NotImplementedException("Disconnect to implemented");

    }


    @Override
    public boolean matchesByFilter(IAgentFilter filter) {
        // A null filter matches every agent, and each null criterion is skipped; the status is
        // compared with the RtspAgentState name, not with getAgentState.
        if (filter == null) {
            return true;
        }
        return (filter.getStatus() == null || filter.getStatus().equals(getRtspState().name()))
                && (filter.getUri() == null || filter.getUri().equals(getUri().toASCIIString()));
    }

    @Override
    public boolean matchesByUri(String uri) {
        // Compared case-insensitively with the URI given at construction, not with the current
        // target after a redirect.
        return (uri.equalsIgnoreCase(getUri().toASCIIString()));
    }

    /**
     * Snapshot of the current state name, the URI given at construction and the local stream name.
     */
    public RtspAgentFilter toAgentFilter() {
        RtspAgentFilter f = new RtspAgentFilter();
        f.setUri(uri.toASCIIString());
        f.setStatus(rtspState.name());
        f.setLocalStreamName(stream.getName());
        return f;
    }


    private boolean isMethodSupported(String method) {
        // A server that sent no Public header is assumed to support every method.
        if (supportedMethods.size() == 0) {
            return true;
        }
        return supportedMethods.contains(method);
    }


    private void sendInterleaved(RtcpCompound compound, short channel) {
        InterleavedFrame frame = new InterleavedFrame();
        // The report goes back on the channel the RTCP arrived on, written raw on the RTSP TCP
        // connection.
        frame.setChannel(channel);
        for (RtcpPacket packet : compound.getReports()) {
            byte[] temp = new byte[packet.getBuffer().readableBytes()];
            packet.getBuffer().readBytes(temp);
            frame.setPayload(temp);
        }

        if (log.isDebugEnabled()) {
            log.debug("Send interleaved datapacket to " + this.channel.getRemoteAddress() + " ; channel " + channel);
        }
        this.channel.write(frame.toBuffer());
    }

    @Override
    public AgentState getAgentState() {
        synchronized (stateLock) {
            // REDIRECT has no case and is reported as FAILED by the default branch.
            switch (rtspState) {
                case DISCONNECTED:
                case TEARDOWN_SENT:
                    return AgentState.STOPPED;
                case NEW:
                case CONNECTING:
                case SWITCHING_TRANSPORT:
                    return AgentState.NEW;
                case DESCRIBE:
                    return AgentState.CONNECTED;
                case SETUP_AUDIO:
                case SETUP_VIDEO:
                    return AgentState.PROCESSED_LOCAL;
                case PLAY_SENT:
                case PLAYING:
                    return AgentState.PROCESSED_REMOTE;
                default:
                    return AgentState.FAILED;
            }
        }
    }


    @Override
    protected long keepAliveSent() {
        // The base class gets the time of the last written request, or -1 before any.
        return lastRequestTime;
    }

    /**
     * Per-media jitter buffers fed by interleaved RTP, used only to build the RTCP replies sent
     * back to the server.
     */
    class RtpQueues {

        /**
         * Sent as the SSRC of every report this agent sends.
         */
        private final long origin = 0l;

        /**
         * A JitterBuffer built with argument 0L; the video buffer below is built the same way.
         */
        protected JitterBuffer audioPackets = new JitterBuffer(0L);

        protected JitterBuffer videoPackets = new JitterBuffer(0L);

        private void queueAudio(RtpPacket packet) {
            audioPackets.onRtpPacket(packet);
        }

        private void queueVideo(RtpPacket packet) {
            videoPackets.onRtpPacket(packet);
        }

        /**
         * Each compound holds exactly one report.
         */
        private RtcpCompound buildRtcpReport(JitterBuffer buffer) {
            List<RtcpPacket> list = new ArrayList<RtcpPacket>();
            list.add(buildRtpPacket(buffer));
            return new RtcpCompound(list);
        }

        private RtcpReport buildRtpPacket(JitterBuffer packets) {
            // Always a sender report with SSRC 0; it carries one receiver block only after the
            // buffer has received RTP, and is empty otherwise.
            RtcpReport report = new RtcpSenderReport();
            report.setSsrc(origin);
            if (packets.isReceived()) {
                ReceiverReport receiverReport = new ReceiverReport();
                // Refreshes the buffer's statistics before they are read into the report block.
                packets.update();

                receiverReport.setSsrc(packets.getSsrc());
                //only 8 bits
                receiverReport.setFractionLost((int) packets.getFractionLost());
                //only 16 bits
                receiverReport.setCumulativeLost((short) (int) packets.getHighestSeq());
                receiverReport.setJitter(packets.getJitter());
                receiverReport.setLastSr(packets.getLastSr());
                receiverReport.setDelaySinceLastSr((long) packets.getDelaySinceLastSr());
                receiverReport.setExtendedHighestSeq((long) packets.getPacketCount());
                report.addReport(receiverReport);
            }
            return report;
        }

    }
}
