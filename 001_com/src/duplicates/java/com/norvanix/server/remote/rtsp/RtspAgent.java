/*
 * Pulls a live stream from a remote RTSP server and republishes it into the local media engine,
 * driving the RTSP dialog through the `state` field. `init` sends OPTIONS, and the OK leads to
 * DESCRIBE, whose SDP becomes a published `Stream`. The engine's "setRemoteSDP" call then supplies
 * media ports that drive SETUP of the audio and/or video track and finally PLAY. Server replies
 * enter `handleResponse`: a 401 resends the last request with a Basic or Digest Authorization
 * header, and Unsupported Transport switches to TCP interleaving. Interleaved frames are split by
 * channel in `onInterleavedPacket` into RTP forwarded to the engine and RTCP answered with
 * receiver reports built from per-track statistics. `shutdownInternal` sends TEARDOWN when a
 * session exists and frees the channel, port and engine registration.
 */
package com.norvanix.server.remote.rtsp;

import com.norvanix.media.rtp.ReportBlock;
import com.norvanix.media.rtp.RtcpPacket;
import com.norvanix.media.rtp.RtcpPacketBase;
import com.norvanix.media.rtp.RtcpRawPacket;
import com.norvanix.media.rtp.RtpPacket;
import com.norvanix.media.rtp.WrappedMessage;
import com.norvanix.media.stats.RtpStreamStats;
import com.norvanix.rtsp.InterleavedFrame;
import com.norvanix.rtsp.RtspClientPipelineFactory;
import com.norvanix.rtsp.RtspRequest;
import com.norvanix.rtsp.RtspRequestFactory;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.sdk.config.RtspCredentials;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.IAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.RtspAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.network.port.PortAllocationException;
import com.norvanix.server.network.port.PortAllocator;
import com.norvanix.server.sdp.SdpUtils;
import com.norvanix.server.remote.AgentCallbacks;
import com.norvanix.server.remote.AgentContext;
import com.norvanix.server.remote.AgentException;
import com.norvanix.server.remote.AgentState;
import com.norvanix.server.remote.PullAgent;
import com.norvanix.util.StreamConverter;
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
import java.util.Objects;
import java.util.Optional;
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
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.rtsp.RtspMethods;
import org.jboss.netty.handler.codec.rtsp.RtspResponseStatuses;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspAgent extends PullAgent  {

    /**
     * Given to the local engine as the source address of every interleaved RTP and RTCP packet,
     * because such packets arrive over the RTSP connection and have no UDP sender.
     */
    private static final InetSocketAddress wildcardAddress = new InetSocketAddress("0.0.0.0", 554);

    private static Logger log = LoggerFactory.getLogger("RtspAgent");
    /**
     * Used when the RTSP URI carries no explicit port, that is when `URI.getPort()` returns -1.
     */
    private static int defaultPort = 554;
    /**
     * Strips a final comma and an optional single space from the Digest header text after commas
     * have been widened to ", ".
     */
    private static final String TRAILING_COMMA_REGEX = ",[ ]?$";
    /**
     * Stays null unless the strip setting is non-empty; `filterAudioCodecs` returns the SDP
     * untouched while it is null.
     */
    private static String[] stripAudioCodecs;

    protected URI rtspUri;
    private Channel channel = null;
    private ClientBootstrap bootstrap;
    /**
     * Single source of truth for which reply is expected: `handleResponse`, the close listener and
     * `getAgentState` all branch on it.
     */
    private RtspState state = RtspState.NEW;
    /**
     * `sendRequest` blocks on this latch until the connect future completes, whether or not the
     * connection succeeded.
     */
    private CountDownLatch connectLatch = null;
    /**
     * True while TCP interleaved transport is used for media. Starts from settings and is forced
     * to true by `switchToInterleaved` or `resetToInterleaved`.
     */
    private boolean interleaved;
    private boolean failOnErrorTrack;
    /**
     * Set when the channel closes during a transport switch; `playOrNotifyReady` then sends PLAY
     * directly instead of notifying listeners.
     */
    private boolean interleavedSwitchPending = false;
    private boolean rtcpInterleaved = false;
    private InetAddress clientAddress;
    /**
     * `sessionRefreshPending` and `unansweredRefreshes` track GET_PARAMETER keep-alives; both are
     * cleared by the next OK reply.
     */
    private boolean sessionRefreshPending = false;
    private int unansweredRefreshes = 0;
    private int refreshLimit = 0;
    /**
     * Wall-clock millis of the last write, reported through `keepAliveSent`; -1 until the first
     * request goes out.
     */
    private long lastRequestTime = -1L;
    private RtspRequestFactory requests;
    private String[] trackIds;
    /**
     * Index 0 is audio and 1 is video, taken from the engine's SDP; zero means no port has been
     * supplied yet.
     */
    private int[] sdpPorts = {0, 0};
    /**
     * Interleaved channel pairs as {RTP channel, RTCP channel}; -1 means the server's Transport
     * header has not assigned them yet.
     */
    private Integer[] audioPorts = {-1, -1};
    private Integer[] videoPorts = {-1, -1};
    private InterleavedChannels transportBuilder = new InterleavedChannels();
    private String sdp;
    private boolean disposed = false;
    /**
     * Kept so a 401 reply can resend exactly this request with credentials.
     */
    private RtspRequest lastRequest;
    private AuthenticationHelper authHelper = new RtspAuthenticationHelperImpl();
    private int authAttempts = 0;
    private String authHeader = "";
    /**
     * User name at index 0 and password at index 1, taken from the URI user-info. Stays null when
     * the URI has none.
     */
    private String[] credentials;
    private String contentBase = "";
    /**
     * Null until the first 401. From then on, every request sent gets an Authorization header
     * built from this challenge.
     */
    private DefaultHttpResponse unauthorizedResponse = null;
    private String user = "";
    private String password = "";
    /**
     * Filled from the OPTIONS reply's Public header; an empty list makes `isMethodSupported`
     * accept every method.
     */
    private List<String> supportedMethods = new ArrayList<>();
    private MediaBuffers mediaBuffers = new MediaBuffers();
    private SessionDescription sessionDescription;

    static {
        // Comma-separated codec names; a value of "PCMA,PCMU" gives the array {"PCMA", "PCMU"}.
        String strippedCodecs = Settings.RTSP_CLIENT_STRIP_AUDIO_CODECS.getValue();
        if (!Strings.isNullOrEmpty(strippedCodecs)) {
            stripAudioCodecs = strippedCodecs.split(",");
        }
    }

    // Computes a sample digest response for a SETUP request and prints it
    public static void printDigest(String[] args) throws Exception {
        String uri = "rtsp://192.168.1.36/live1.sdp/track2";
        String user = "admin";
        String method = "SETUP";
        String password = "admin";
        String realm = "DCS-7010L";
        String nonce = "a0b9253c152e879fcf30c1823fff75a0";
        // Digest calculation without qop: HA1 hashes user:realm:password, HA2 hashes method:uri,
        // and the response hashes HA1:nonce:HA2.
        String ha1 = md5Hex(user + ":" + realm + ":" + password);
        String ha2 = md5Hex(method + ":" + uri);
        String response = md5Hex(ha1 + ":" + nonce + ":" + ha2);
        System.out.println(response);
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the 16-byte MD5 as 32
     * hex characters.
     */
    static String md5Hex(String src) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] b = md.digest(src.getBytes());
        return toHex(b);
    }

    /**
     * Formats each byte as two lowercase hex digits; Formatter treats a negative byte as unsigned,
     * so -1 becomes "ff" and 10 becomes "0a".
     */
    static String toHex(byte[] bytes) {
        StringBuffer buff = new StringBuffer();
        for (byte b : bytes) {
            buff.append(String.format("%02x", b));
        }
        return buff.toString().toLowerCase();
    }

    /**
     * Reads transport, RTCP, refresh-limit and failure-mode settings once, so later setting
     * changes do not affect a running agent. Also pulls credentials from the URI and configures
     * the activity timer.
     */
    public RtspAgent(AgentFilter filter, AgentCallbacks callbacks) throws PortAllocationException, URISyntaxException {
        super(filter, RtspAgentManager.getInstance());
        this.stream.setMediaProvider("RTSP");
        this.stream.setMediaType("pull");
        addListener(callbacks);
        // `uri` here is the inherited field; the same value is copied into `rtspUri`, which
        // redirects may later replace.
        requests = new RtspRequestFactory(uri);
        interleaved = Settings.RTSP_INTERLEAVED_MODE.getValue();
        rtcpInterleaved = Settings.RTSP_INTERLEAVED_ENABLE_RTCP.getValue();
        refreshLimit = Settings.RTSP_REFRESH_REQUESTS_LIMIT.getValue();
        failOnErrorTrack = Settings.RTSP_FAIL_ON_ERROR_TRACK.getValue();
        clientAddress = Settings.RTSP_CLIENT_ADDRESS.getValue();
        rtspUri = uri;
        try {
            // A URI without "@" or without exactly one ":" in the user-info throws here.
            // `credentials` then stays null and only a configured credential can answer a 401.
            credentials = extractCredentials(uri.toString());
        } catch (Exception e) {
            log.info("No credentials found");
        }
        setName("RTSP-AGENT-" + getClientId());
        // The second argument is timeout multiplied by the cool-off setting; a timeout of 10 with
        // a cool-off of 3 gives 30.
        configureActivity(Settings.RTSP_ACTIVITY_TIMER_TIMEOUT.getValue(), Settings.RTSP_ACTIVITY_TIMER_TIMEOUT.getValue() * Settings.RTSP_ACTIVITY_TIMER_COOL_OFF_PERIOD.getValue());
    }

    @Override
    public synchronized void init(IStreamProfile profile) throws AgentException {
        super.init(profile);
        configureBootstrap();

        // On a re-run after a transport switch the engine connection already exists, so
        // registration and `start()` are skipped.
        if (!RtspState.SWITCHING_TRANSPORT.equals(state)) {
            Connection connection = new Connection();
            connection.setMediaProviders(Lists.newArrayList("RTSP"));
            connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
            local.connection(this, connection);
            start();
        }

        // CONNECTING must be set before sending, because `sendRequest` only opens a new connection
        // in that state.
        state = RtspState.CONNECTING;
        try {
            // A failed OPTIONS notifies every listener and rethrows, leaving cleanup to the
            // caller.
            sendRequest(requests.createOptions());
        } catch (AgentException ex) {
            for (AgentCallbacks callbacks : listeners) {
                callbacks.onConnectionFailed();
            }
            throw ex;
        }
    }

    @Override
    public synchronized void shutdownInternal() {
        if (disposed) {
            return;
        }
        log.info("Shutdown");
        try {
                if (!state.equals(RtspState.CONNECTING) && requests.hasSession()) {
                    // Set before writing TEARDOWN so the close listener treats the resulting
                    // channel close as expected and does not report a failure or shut down again.
                    state = RtspState.TEARDOWN_SENT;
                    if (channel.isOpen() && channel.isConnected()) {
                        sendRequest(requests.createTeardown());
                    }
                }
        } catch (Throwable e) {
            log.error("Failed to send TEARDOWN request to server!", e);
        } finally {
            storage.removeAgent(this);
            releaseChannel();
            freePort(listeningPort);
            log.info("Disconnect from media engine");
            local.disconnect(this, "Normal disconnect");
            state = RtspState.DISCONNECTED;
            disposed = true;
        }
    }

    /**
     * Binds the local side of the RTSP connection to the configured client address and the
     * allocated listening port. The pipeline factory is given this agent.
     */
    private void configureBootstrap() {
        InetSocketAddress address = new InetSocketAddress(clientAddress, listeningPort);

        bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setOption("localAddress", address);
        bootstrap.setPipelineFactory(new RtspClientPipelineFactory(this));
    }

    /**
     * After `releaseExternalResources` the bootstrap's thread pools are shut down, so the
     * bootstrap can't be reused until `configureBootstrap` builds a new one.
     */
    private void releaseChannel() {
        if (channel != null && channel.isOpen()) {
            channel.close();
        }
        bootstrap.releaseExternalResources();
    }

    private void freePort(int port) {
        PortAllocator.getInstance().release(port);
        if (log.isDebugEnabled()) {
            log.info("freeRtspPort: " + port);
        }
    }

    /**
     * Opens the TCP connection lazily, and only in CONNECTING; in any other state a dead channel
     * is an error. The caller's thread blocks until the connect attempt finishes, then the request
     * gets its auth header and is written.
     */
    private void sendRequest(RtspRequest request) throws AgentException {
        if (channel == null || !channel.isConnected()) {
            if (state.equals(RtspState.CONNECTING)) {
                channel = null;
                if (log.isDebugEnabled()) {
                    log.debug("Rtsp connection attempt to " + rtspUri.toASCIIString());
                }
                int portNumber = rtspUri.getPort() != -1 ? rtspUri.getPort() : defaultPort;
                InetSocketAddress address = new InetSocketAddress(rtspUri.getHost(), portNumber);
                ChannelFuture future = bootstrap.connect(address);
                // A latch that is still pending is reused; one that has already fired is replaced,
                // because a counted-down latch would not block.
                if (connectLatch == null || connectLatch.getCount() == 0) {
                    connectLatch = null;
                    connectLatch = new CountDownLatch(1);
                }
                future.addListener(new ChannelFutureListener() {
                    public void operationComplete(ChannelFuture connectFuture) throws Exception {
                        log.debug("operationComplete");
                        if (connectFuture.isSuccess()) {
                            channel = connectFuture.getChannel();
                            // The reaction to a closed connection depends on the state at close
                            // time. REDIRECT is ignored because `handleRedirect` reconnects
                            // itself. An interleaved transport switch re-runs `init` after one
                            // second. TEARDOWN_SENT and DISCONNECTED are expected closes. Any
                            // other state reports failure and shuts down.
                            channel.getCloseFuture().addListener(new ChannelFutureListener() {

                                public void operationComplete(ChannelFuture closeFuture) throws Exception {
                                    log.info("Channel closed");
                                    if (state.equals(RtspState.REDIRECT)) {
                                        return;
                                    } else if (state.equals(RtspState.SWITCHING_TRANSPORT) && interleaved) {
                                        interleavedSwitchPending = true;
                                        new Timer("INTERLEAVED-CONNECTION-TRIGER-" + rtspUri.toASCIIString()).schedule(
                                                new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // `init` sees SWITCHING_TRANSPORT, so it skips
                                                            // engine registration, sets CONNECTING and starts a
                                                            // new OPTIONS exchange over TCP.
                                                            init(profile);
                                                        } catch (AgentException ex) {
                                                            log.error("Can't switch to interleaved!", ex);
                                                            shutdown();
                                                        }
                                                    }
                                                }, 1000);
                                    } else if (!state.equals(RtspState.TEARDOWN_SENT) && !state.equals(RtspState.DISCONNECTED)) {
                                        // A close before the RTSP dialog got past CONNECTING
                                        // counts as a connection failure; a later close counts as
                                        // a failed stream.
                                        if (state.equals(RtspState.CONNECTING)) {
                                            try {
                                                for (AgentCallbacks callbacks : listeners) {
                                                    callbacks.onConnectionFailed();
                                                }
                                            } catch (Exception ex) {
                                                log.warn("Failed to notify listeners");
                                            }
                                        } else {
                                            notifyPlayFailed("Stream failed");
                                        }
                                        shutdown();
                                    }
                                }
                            });
                        }
                        // Counted down on success and on failure alike. On failure `channel` stays
                        // null, which the waiting thread turns into an AgentException below.
                        connectLatch.countDown();
                    }
                });
                // Block until the connection attempt has completed
                try {
                    connectLatch.await();
                } catch (InterruptedException e) {
                    throw new AgentException("Interrupted while waiting for streaming connection to arrive.");
                }
                if (channel == null) {
                    throw new AgentException("Can not connect to " + address);
                }
            } else {
                throw new AgentException("Connection to server was closed");
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Sending request " + request.toString());
        }
        try {
            // The Authorization header is rebuilt for every request once a 401 has been seen. If
            // the challenge fails to parse, the agent shuts down and the request is not written.
            addAuthHeader(request);
        } catch (ParseException ex) {
            log.error("Exception caught while setting auth header", ex);
            shutdown();
            return;
        }
        channel.write(request);
        // Recorded only after a successful write, so a 401 reply resends the request that actually
        // reached the server.
        lastRequest = request;
        lastRequestTime = System.currentTimeMillis();
    }

    private void failPlay(String msg) {
        log.warn(msg);
        notifyPlayFailed("Stream failed");
        shutdown();
    }

    /**
     * Validation runs first. OK replies are then dispatched by the current state, and the non-OK
     * statuses 401, 461, 404 and 302 each get their own handling.
     */
    public void handleResponse(DefaultHttpResponse response) {
        if (log.isTraceEnabled()) {
            log.trace("RtspClient received response " + response.toString());
        }

        String error = SdpUtils.validateResponse(response, state, contentBase);
        if (error != null) {
            failPlay(error);
            return;
        }

        if (response.getStatus().equals(HttpResponseStatus.OK)) {
            // Any OK proves the credentials work, so the retry budget for later 401 replies starts
            // over.
            authAttempts = 0;
            // While a GET_PARAMETER is outstanding, the next OK is taken as its answer and
            // consumed without advancing the dialog.
            if (sessionRefreshPending) {
                if (log.isDebugEnabled()) {
                    log.debug("Received session refresh response " + getClientId());
                }

                sessionRefreshPending = false;
                unansweredRefreshes = 0;
                return;
            } else {
                {
                    // The session id is taken from every non-refresh OK that carries one, so SETUP
                    // and later requests reuse it.
                    String sessionId = SdpUtils.parseSessionId(response.getHeader("Session"));
                    if (!Strings.isNullOrEmpty(sessionId)) {
                        requests.setSession(sessionId);
                    }
                }
                if (state.equals(RtspState.CONNECTING)) {
                    String header = response.getHeader("Public");
                    log.info("Public header: " + header);
                    if (!Strings.isNullOrEmpty(header)) {
                        // Whitespace is removed from each entry: "OPTIONS, DESCRIBE,
                        // GET_PARAMETER" becomes OPTIONS, DESCRIBE and GET_PARAMETER.
                        for (String supportedMethod : header.split(",")) {
                            supportedMethods.add(supportedMethod.replaceAll("\\s", ""));
                        }
                    }
                    try {
                        sendRequest(requests.createDescribe());
                        // The state advances only after the write succeeded; a failed DESCRIBE
                        // leaves CONNECTING and shuts down.
                        state = RtspState.DESCRIBE;
                    } catch (Throwable e) {
                        log.error("Failed to send DESCRIBE request to server!", e);
                        shutdown();
                    }
                } else if (state.equals(RtspState.DESCRIBE)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Received 200OK response on our DESCRIBE");
                    }
                    contentBase = response.getHeader("Content-Base");
                    if (!Strings.isNullOrEmpty(contentBase)) {
                        requests.setContentBase(contentBase);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("set content-base: " + contentBase);
                    }
                    // Ports already known from the engine mean this DESCRIBE belongs to a
                    // reconnect, such as the one after `resetToInterleaved`. SETUP therefore
                    // starts at once and the stream is not published again.
                    if (sdpPorts[0] != 0 || sdpPorts[1] != 0) {
                        setupTracks();
                        return;
                    }
                    sdp = SdpUtils.extractSdp(response);
                    trackIds = SdpUtils.extractTrackIds(sdp);
                    parseSdp(sdp);
                    // `trackIds` holds the audio id at index 0 and the video id at index 1; a
                    // stream is published only when at least one is non-empty.
                    if (trackIds[0].isEmpty() && trackIds[1].isEmpty()) {
                        log.warn("Can't extract tracks from response sdp: " + sdp);
                        notifyPlayFailed("Stream failed");
                        shutdown();
                    } else {
                        Stream stream = new Stream();
                        stream.setMediaSessionId(UUID.randomUUID().toString());
                        stream.setName(this.stream.getName());
                        stream.setMediaProvider("RTSP");
                        stream.setMediaType("pull");
                        // The SDP is filtered before `hasMediaType` runs below. A stripped audio
                        // section therefore also turns hasAudio false.
                        stream.setSdp(filterAudioCodecs(sdp));
                        stream.setPublished(true);
                        stream.setHasAudio(hasMediaType("audio"));
                        stream.setHasVideo(hasMediaType("video"));
                        stream.setRecord(Settings.RECORD_RTSP_STREAMS.getValue());

                        // After publishing, the dialog waits for the engine's "setRemoteSDP" call,
                        // which supplies the ports SETUP needs.
                        local.publishStream(this, stream);
                    }
                } else if (state.equals(RtspState.SETUP_AUDIO)) {
                    if (interleaved) {
                        // Only a Transport header that parses replaces the audio channel pair;
                        // otherwise the previous values stay.
                        Integer[] ports = SdpUtils.parseInterleavedChannels(response.getHeader("Transport"));
                        if (ports != null) {
                            audioPorts = ports;
                        }
                    }
                    // With audio first in the SDP, the audio SETUP is followed by video when
                    // present. Otherwise audio was the last track.
                    if (hasVideoTrack() && SdpUtils.isAudioFirst(sdp)) {
                        sendSetup(RtspState.SETUP_VIDEO);
                    } else {
                        playOrNotifyReady();
                    }
                } else if (state.equals(RtspState.SETUP_VIDEO)) {
                    if (interleaved) {
                        Integer[] ports = SdpUtils.parseInterleavedChannels(response.getHeader("Transport"));
                        if (ports != null) {
                            videoPorts = ports;
                        }
                    }
                    // Mirrors the audio branch: when video was set up first and audio exists,
                    // audio follows; otherwise both tracks are done.
                    if (hasAudioTrack() && !SdpUtils.isAudioFirst(sdp)) {
                        sendSetup(RtspState.SETUP_AUDIO);
                    } else {
                        playOrNotifyReady();
                    }
                } else if (state.equals(RtspState.PLAY_SENT)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Received 200OK response on PLAY request");
                    }
                    state = RtspState.PLAYING;
                } else if (state.equals(RtspState.PLAYING)) {
                    log.info("Received RTSP message while in PLAYING state");
                }
            }
        } else if (response.getStatus().equals(RtspResponseStatuses.UNAUTHORIZED)) {
            // Storing the challenge makes `addAuthHeader` add credentials to this resend and to
            // every later request.
            this.unauthorizedResponse = response;
            // Attempts 0 through 3 each allow a retry, so four resends are tried and the fifth
            // consecutive 401 gives up.
            if (authAttempts > 3) {
                for (AgentCallbacks callbacks : listeners) {
                    callbacks.onConnectionFailed();
                }
                shutdown();
            } else {
                authAttempts++;
                // A credential configured for this URI takes precedence over the user-info
                // embedded in the URI.
                RtspCredentials.RtspCredential rtspCredential = RtspCredentials.getInstance().getCredential(uri.toString());
                if (rtspCredential != null) {
                    sendAuthRequest(rtspCredential.getUsername(), rtspCredential.getPassword());
                } else {
                    try {
                        // With no credentials in the URI, `credentials` is null; the resulting
                        // exception is treated as a connection failure.
                        sendAuthRequest(credentials[0], credentials[1]);
                    } catch (Exception ex) {
                        for (AgentCallbacks callbacks : listeners) {
                            callbacks.onConnectionFailed();
                        }
                        shutdown();
                    }
                }
            }
        } else if (response.getStatus().equals(RtspResponseStatuses.UNSUPPORTED_TRANSPORT)) {
            // In TCP mode there is no further transport to fall back to, so a second Unsupported
            // Transport ends the agent.
            if (interleaved) {
                log.error("Received UNSUPPORTED_TRANSPORT while in interleaved mode, aborting");
                shutdown();
            } else {
                switchToInterleaved();
            }
        } else if (response.getStatus().equals(HttpResponseStatus.NOT_FOUND)) {
            // Listeners are told the stream is missing; the agent itself is not shut down here.
            for (AgentCallbacks callbacks : listeners) {
                callbacks.onNotFound(this.stream.getName());
            }
        } else if (response.getStatus().equals(HttpResponseStatus.FOUND)) {
            handleRedirect(response);
        } else {
            if (failOnErrorTrack) {
                log.error("Received bad response " + response.getStatus() + ", aborting");
                notifyPlayFailed("Stream failed");
                shutdown();
            } else {
                log.error("Received bad response " + response.getStatus());
                // In lenient mode an error reply is still taken as the answer to an outstanding
                // GET_PARAMETER, so it does not count toward the refresh limit.
                sessionRefreshPending = false;
                unansweredRefreshes = 0;
            }
        }

    }

    /**
     * On a parse error `sessionDescription` keeps its old value, null at first, which makes
     * `hasMediaType` report false.
     */
    private void parseSdp(String sdp) {
        try {
            sessionDescription = new SDPAnnounceParser(sdp).parse();
        } catch (Exception e) {
            log.warn("Failed to parse remote sdp", e);
        }
    }

    /**
     * REDIRECT is set before closing so the close listener ignores this close. The dialog then
     * restarts from OPTIONS against the Location URI on the same bootstrap. A missing or malformed
     * Location fails the agent.
     */
    private void handleRedirect(DefaultHttpResponse response) {
        log.info("Received redirect " + response.getStatus());
        String location = response.getHeader("Location");

        try {
            state = RtspState.REDIRECT;
            if (channel != null && channel.isOpen()) {
                channel.close().awaitUninterruptibly();
            }

            // Methods advertised by the old server don't apply to the new one.
            supportedMethods.clear();
            rtspUri = new URI(location);
            requests = new RtspRequestFactory(rtspUri);
            state = RtspState.CONNECTING;
            sendRequest(requests.createOptions());
        } catch (Exception e) {
            log.error("Can't replace RtspAgent", e);
            for (AgentCallbacks callbacks : listeners) {
                callbacks.onConnectionFailed();
            }
            shutdown();
        }
    }

    /**
     * A track is usable only when the engine supplied a port for it and the server's SDP named a
     * track id.
     */
    private boolean hasAudioTrack() {
        return sdpPorts[0] > 0 && !"".equals(trackIds[0]);
    }

    private boolean hasVideoTrack() {
        return sdpPorts[1] > 0 && !"".equals(trackIds[1]);
    }

    /**
     * Index 0 is used for SETUP_AUDIO and 1 for anything else. The state moves to the requested
     * SETUP state only after the request was written, so a reply is matched against the right
     * track.
     */
    private void sendSetup(RtspState nextState) {
        try {
            int track = nextState.equals(RtspState.SETUP_AUDIO) ? 0 : 1;
            String transport = transportBuilder.getInterleavedChannels(track, interleaved);
            sendRequest(requests.createSetup(trackIds[track], sdpPorts[track], transport));
            this.state = nextState;
        } catch (Throwable e) {
            log.error("Can't send setup request", e);
            shutdown();
        }
    }

    /**
     * During a reconnect after a transport switch PLAY is sent straight away; otherwise
     * `notifyReadyToPlay` is called and PLAY waits for a later `play()` call.
     */
    private void playOrNotifyReady() {
        if (interleavedSwitchPending) {
            play();
        } else {
            notifyReadyToPlay();
        }
    }

    /**
     * The stored user and password are read lazily by the credentials object in `buildAuthHeader`.
     * The resend itself goes through `sendRequest`, which attaches the header. Any failure shuts
     * the agent down.
     */
    private void sendAuthRequest(String user, String password) {
        log.info("sendAuthRequest " + user);
        try {
            this.user = user;
            this.password = password;
            requests.prepareResend(lastRequest);
            sendRequest(lastRequest);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            shutdown();
        }
    }

    /**
     * Digest headers come from the SIP auth helper: CR and LF are removed, the "Authorization: "
     * prefix is cut (name length plus colon and space), commas are widened and a trailing comma is
     * dropped. Basic is base64 of user:password, so "u:p" gives "Basic dTpw".
     */
    private void buildAuthHeader(String uri, String method) throws ParseException {
        if (unauthorizedResponse == null) {
            return;
        }
        log.info("build auth header: " + user + " " + uri + " " + method);
        // When no WWW-Authenticate value parses, a RuntimeException escapes to the calling send
        // path, whose catch shuts the agent down.
        WWWAuthenticate wwwAuthenticate = findAuthenticateHeader();

        UserCredentials credentials = new UserCredentials() {

            @Override
            public String getUserName() {
                return user;
            }

            @Override
            public String getPassword() {
                return password;
            }

            public String getSipDomain() {
                return null;
            }
        };

        // The scheme is compared case-sensitively, and any scheme other than "Digest" falls back
        // to Basic.
        if ("Digest".equals(wwwAuthenticate.getScheme())) {
            authHeader = authHelper.getAuthorization(method, uri, null, wwwAuthenticate, credentials, uniqueIdPart).toString().replaceAll("\r", "").replaceAll("\n", "").substring(HttpHeaders.Names.AUTHORIZATION.length() + 2).replaceAll(",", ", ").replaceAll(TRAILING_COMMA_REGEX, "");
        } else {
            authHeader = "Basic " + new String(Base64.encodeBase64((credentials.getUserName() + ":" + credentials.getPassword()).getBytes()));
        }
        log.info("built auth header");
    }

    /**
     * Each header value gets the header name prepended so the SIP parser sees a complete header
     * line. The first value that parses wins, so a server offering both Digest and Basic is
     * answered with whichever it lists first.
     */
    private WWWAuthenticate findAuthenticateHeader() {
        Optional<WWWAuthenticate> wwwAuthenticateOptional = unauthorizedResponse.getHeaders(HttpHeaders.Names.WWW_AUTHENTICATE)
                .stream()
                .map(s -> "WWW-Authenticate: " + s)
                .map(WWWAuthenticateParser::new)
                .map(this::parseAuthenticate)
                .filter(Objects::nonNull)
                .findFirst();
        if (!wwwAuthenticateOptional.isPresent()) {
            throw new RuntimeException("Is no valid WWW-Authenticate header presented");
        }
        return wwwAuthenticateOptional.get();
    }

    /**
     * Returns null instead of throwing so one malformed challenge is skipped in the stream above
     * rather than aborting the search.
     */
    private WWWAuthenticate parseAuthenticate(WWWAuthenticateParser parser){
        try {
            return (WWWAuthenticate) parser.parse();
        } catch (ParseException e) {
            log.error("Failed to parse authenticate header: " + parser, e);
            return null;
        }
    }

    private String[] extractCredentials(String rtspUrlString) throws Exception {
        String userInfo = rtspUrlString.substring("rtsp://".length(), rtspUrlString.indexOf("@"));
        String[] credentials = userInfo.split(":");
        if (credentials.length != 2) {
            log.error("Incorrect credentials in RTSP URI");
            throw new Exception("Incorrect credentials in RTSP URI");
        }
        String encoding = Charsets.UTF_8.toString();
        // Decoding runs only when a percent sign is present, so a plain "+" in a password is left
        // as is.
        if (credentials[0].contains("%")) {
            credentials[0] = URLDecoder.decode(credentials[0], encoding);
        }
        if (credentials[1].contains("%")) {
            credentials[1] = URLDecoder.decode(credentials[1], encoding);
        }

        log.debug("Exctract credentials from URL. Login: " + credentials[0]);
        return credentials;
    }

    @Override
    protected boolean doSessionRefresh() {
        if (!isMethodSupported(RtspMethods.GET_PARAMETER.getName())) {
            return false;
        }

        if (sessionRefreshPending && unansweredRefreshes > refreshLimit) {
            log.error("Didn't received server response on our " + unansweredRefreshes + " session refresh requests, aborting");
            return true;
        } else {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("Sending refresh request");
                }
                sessionRefreshPending = true;
                unansweredRefreshes++;
                sendRequest(requests.createGetParameter());
            } catch (Throwable e) {
                log.error("Can't send session refresh request ", e);
                return true;
            }
            return false;
        }
    }

    /**
     * True only when the local stream has no subscribers and the activity cool-off period has
     * elapsed.
     */
    private boolean shouldStopByActivity() {
        boolean have = hasSubscribers2();
        if (!have && isTimerActivityCoolOffPeriodOver()) {
            log.info("Stop by activity timer");
            return true;
        } else {
            log.info("RtspAgent have subscribers");
            return false;
        }
    }

    /**
     * Only valid while tracks are being set up: SETUP is repeated over the existing connection
     * with interleaved transport. In any other state the agent shuts down.
     */
    private void switchToInterleaved() {
        interleaved = true;
        if (state.equals(RtspState.SETUP_AUDIO) || state.equals(RtspState.SETUP_VIDEO)) {
            setupTracks();
        } else {
            log.error("Can't switch protocol to TCP, aborting");
            shutdown();
        }
    }

    /**
     * Tears down the UDP session and closes the connection. The close listener sees
     * SWITCHING_TRANSPORT with `interleaved` set and re-runs `init` after one second. The channel
     * is released even when TEARDOWN can't be sent.
     */
    public void resetToInterleaved() {
        if (!interleaved) {
            interleaved = true;
            state = RtspState.SWITCHING_TRANSPORT;
            try {
                sendRequest(requests.createTeardown());
                requests.reset();
            } catch (AgentException ex) {
                log.error("Can't send TEARDOWN request while switching to interleaved!", ex);
            } finally {
                releaseChannel();
            }
        } else {
            log.error("Can't reset client to interleaved mode while in interleaved mode!");
            shutdown();
        }
    }

    /**
     * RTCP channels are checked first. A frame on any other channel whose second byte is a known
     * RTCP packet type is moved to the next channel number and handled as RTCP. With audio
     * channels {0, 1}, an RTCP packet on channel 0 is relabelled 1 and treated as audio RTCP.
     * Remaining frames are RTP.
     */
    public void onInterleavedPacket(InterleavedFrame frame) {
        RtpPacket rtpPacket = RtpPacket.fromBytes(frame.getData());
        short channel = frame.getChannel();

        // RTCP channels, and RTP channels carrying an RTCP packet type, go to the RTCP handler
        if ((channel == audioPorts[1] || channel == videoPorts[1])) {
            handleRtcp(frame);
        } else if (RtcpRawPacket.PacketType.fromCode(frame.getData()[1]) != null){
            frame.setChannel((short) (frame.getChannel() + 1));
            log.warn("RTP and RTCP port numbers are the same");
            handleRtcp(frame);
        } else if ((channel == audioPorts[0])) {
            // Received RTP is recorded in the track's statistics before forwarding, so later
            // receiver reports reflect it.
            mediaBuffers.appendAudio(rtpPacket);
            local.playAudioRtpPacket(this, stream, wildcardAddress, rtpPacket);
        } else if (channel == videoPorts[0]) {
            mediaBuffers.appendVideo(rtpPacket);
            local.playVideoRtpPacket(this, stream, wildcardAddress, rtpPacket);
        } else {
            log.warn("Received interleaved message on unknown channel " + frame.getChannel());
        }
    }

    /**
     * RTCP is forwarded to the engine, and answered with a receiver report, only when interleaved
     * RTCP is enabled and at least one packet decoded. Otherwise it is dropped.
     */
    private void handleRtcp(InterleavedFrame frame) {
        WrappedMessage msg = decodeRtcp(frame.getData());
        if (rtcpInterleaved && msg != null) {
            WrappedMessage report = null;
            final short port = frame.getChannel();

            if (port == audioPorts[1]) {
                local.playRtcpAudio(this, stream, wildcardAddress, msg);
                report = mediaBuffers.toRtcpCompound(mediaBuffers.audioBuffer);
            } else if (port == videoPorts[1]) {
                local.playRtcpVideo(this, stream, wildcardAddress, msg);
                report = mediaBuffers.toRtcpCompound(mediaBuffers.videoBuffer);
            }

            // The receiver report is written back on the channel the RTCP arrived on. report stays
            // null when the channel matches neither track's RTCP slot, and no reply is sent.
            if (report != null) {
                sendInterleavedData(report, port);
            }
        } else if (log.isDebugEnabled()) {
            log.debug("Received rtcp packet, dropping");
        }

    }

    /**
     * Decodes back-to-back RTCP packets from one frame until the buffer is consumed. Packets that
     * fail to decode are logged and left out, and null is returned when nothing decoded.
     */
    private WrappedMessage decodeRtcp(byte[] data) {
        List<RtcpRawPacket> packets = new java.util.ArrayList();
        ChannelBuffer bb = ChannelBuffers.wrappedBuffer(data);
        while (bb.readableBytes() > 0) {
            try {
                RtcpRawPacket packet = RtcpRawPacket.decode(bb);
                if (packet != null) {
                    packets.add(packet);
                }
            } catch (Exception ex) {
                log.error("Exception caught while decoding RTCP packet.", ex);
            }
        }
        if (!packets.isEmpty()) {
            return new WrappedMessage(packets);
        }
        return null;
    }

    /**
     * The agent acts only as an RTSP client; requests the server sends are logged and get no
     * reply.
     */
    public void handleRequest(DefaultHttpRequest request) {
        log.warn("RtspClient received request, silently dropping");
    }

    /**
     * Picks the first SETUP: audio when the SDP lists audio first and it is usable, otherwise
     * video, otherwise audio. For a video-first SDP with both tracks, video is set up first and
     * the video OK then triggers audio. With neither track usable the agent fails with "No common
     * codecs".
     */
    private void setupTracks() {
        try {
            if (hasAudioTrack() && SdpUtils.isAudioFirst(sdp)) {
                sendSetup(RtspState.SETUP_AUDIO);
            } else if (hasVideoTrack()) {
                sendSetup(RtspState.SETUP_VIDEO);
            } else if (hasAudioTrack()) {
                sendSetup(RtspState.SETUP_AUDIO);
            } else {
                log.error("audioSdpPort:" + sdpPorts[0] + " " + "audioTrack:" + trackIds[0] + " videoSdpPort:" + sdpPorts[1] + " videoTrack " + trackIds[1]);
                notifyPlayFailed("No common codecs");
                throw new Throwable("Did not found corresponding trackId->mediaPort, aborting");
            }
        } catch (Throwable e) {
            log.error("Can't send setup request!", e);
            shutdown();
        }
    }

    /**
     * Does nothing before the first 401. The digest URI is the content base when the server sent
     * one, else the request URI, and any existing Authorization header is replaced.
     */
    private void addAuthHeader(RtspRequest request) throws ParseException {
        if (unauthorizedResponse == null) {
            return;
        }
        String uri = request.getUri();
        if (!Strings.isNullOrEmpty(contentBase)) {
            uri = contentBase;
        }
        buildAuthHeader(uri, request.getMethod().getName());
        request.removeHeader(HttpHeaders.Names.AUTHORIZATION);
        request.addHeader(HttpHeaders.Names.AUTHORIZATION, this.authHeader);
        log.info("Set auth header");
    }

    /**
     * Matches the m-line media type case-insensitively; returns false when the SDP did not parse.
     */
    private boolean hasMediaType(String type) {
        if (sessionDescription != null) {
            try {
                for (Object mdObj : sessionDescription.getMediaDescriptions(false)) {
                    if (((MediaDescriptionImpl) mdObj).getMedia().getMediaType().equalsIgnoreCase(type)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to get media type " + type + " from SDP object ", e);
            }
        }
        return false;
    }

    /**
     * Removes at most one audio section, the first whose attributes mention a stripped codec, and
     * returns the re-serialized SDP. With "PCMA" configured, an audio section carrying "rtpmap:8
     * PCMA/8000" is dropped. The method returns right after the removal, so iteration never
     * continues over the changed list. On any error the original text is returned.
     */
    private String filterAudioCodecs(String audioSdp) {
        if (stripAudioCodecs == null) {
            return audioSdp;
        }
        try {
            for (Object md : sessionDescription.getMediaDescriptions(false)) {
                MediaDescriptionImpl mdImpl = (MediaDescriptionImpl) md;
                if (mdImpl.getMedia().getMediaType().equals("audio")) {
                    if (!allowsAudioAttributes(mdImpl.getAttributeFields())) {
                        sessionDescription.getMediaDescriptions(false).remove(md);
                        return sessionDescription.toString();
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Audio SDP codec validation error", ex);
        }
        return audioSdp;
    }

    @SuppressWarnings("unchecked")
	private boolean allowsAudioAttributes(Vector attributes) throws SdpParseException {
        if (log.isDebugEnabled() && attributes.isEmpty()) {
            log.debug("No audio specified in SDP!");
        }
        for (AttributeField af : ((Vector<AttributeField>) attributes)) {
            if (af != null) {
                String attKey = af.getName();
                String attValue = af.getValue();
                if (log.isDebugEnabled()) {
                    log.debug("Audio attribute " + attValue + ", att:" + attKey);
                }
                if (attValue != null) {
                    for (String codec : stripAudioCodecs) {
                        if (attValue.contains(codec)) {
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
    public void call(String s, Object... args) {
        log.debug("Received command " + s);
        if (s.equals("setRemoteSDP")) {
            sdpPorts = SdpUtils.extractMediaPorts(args[1].toString());
            setupTracks();
        } else if ("notifyPublishError".equals(s)) {
            shutdown();
        } else if ("notifyStreamStatusEvent".equals(s)) {
            stream = StreamConverter.toStream((TransferObject) args[0]);
            if (StreamStatus.FAILED.equals(stream.getStatus())) {
                log.error("Stream failed");
                notifyPlayFailed("Stream failed");
                shutdown();
            }
        }
    }

    @Override
    public void binaryCall(byte[] bytes) {

    }

    @Override
    public String getClientIp() {
        return null;
    }

    @Override
    public synchronized void play() {
        log.info("Send PLAY request " + getClientId());
        if (state.equals(RtspState.PLAYING) || state.equals(RtspState.PLAY_SENT)) {
            return;
        }

        try {
            state = RtspState.PLAY_SENT;
            RtspRequest request = requests.createPlay("npt=0.000-");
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

    @Override
    public AgentContext getRole() {
        // The agent feeds media into the engine, so it acts as the stream's publisher.
        return AgentContext.PUBLISHER;
    }

    public RtspState getRtspState() {
        return state;
    }

    private boolean hasSubscribers2() {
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
    public void disconnect(final int disconnectType, final String disconnectMessage) {
        throw new NotImplementedException("Disconnect to implemented");
    }

    @Override
    public boolean matchesByFilter(IAgentFilter filter) {
        if (filter == null) {
            return true;
        }
        return (filter.getStatus() == null || filter.getStatus().equals(getRtspState().name())) &&
                (filter.getUri() == null || filter.getUri().equals(getUri().toASCIIString()));
    }

    @Override
    public boolean matchesByUri(String uri) {
        return uri.equalsIgnoreCase(getUri().toASCIIString());
    }

    /**
     * Reports the inherited URI, the current RTSP state name and the local stream name.
     */
    public RtspAgentFilter toAgentFilter() {
        RtspAgentFilter agentFilter = new RtspAgentFilter();
        agentFilter.setUri(uri.toASCIIString());
        agentFilter.setStatus(state.name());
        agentFilter.setLocalStreamName(stream.getName());

        return agentFilter;
    }

    /**
     * Until the server lists its methods, or when it never does, every method counts as supported.
     */
    private boolean isMethodSupported(String methodName) {
        if (supportedMethods.size() == 0) {
            return true;
        }
        return supportedMethods.contains(methodName);
    }

    /**
     * All packets of the compound report are concatenated into one frame on the given channel.
     * Reading drains each packet's buffer, so a message can be sent only once.
     */
    private void sendInterleavedData(WrappedMessage t, short port) {
        InterleavedFrame frame = new InterleavedFrame();
        frame.setChannel(port);
        for (RtcpRawPacket packet : t.getPackets()) {
            byte[] data = new byte[packet.getBuffer().readableBytes()];
            packet.getBuffer().readBytes(data);
            frame.appendData(data);
        }
        if (log.isDebugEnabled()) {
            log.debug("Send interleaved datapacket to " + channel.getRemoteAddress() + " ; channel " + port);
        }
        channel.write(frame.encode());
    }

    @Override
    public AgentState getAgentState() {
        synchronized (stateLock) {
            switch (state) {
                case NEW:
                case CONNECTING:
                case SWITCHING_TRANSPORT:
                    return AgentState.NEW;
                case DESCRIBE:
                    return AgentState.CONNECTED;
                case SETUP_AUDIO:
                case SETUP_VIDEO:
                    return AgentState.PROCESSED_LOCAL;
                case PLAYING:
                case PLAY_SENT:
                    return AgentState.PROCESSED_REMOTE;
                case DISCONNECTED:
                case TEARDOWN_SENT:
                    return AgentState.STOPPED;
                default:
                    return AgentState.FAILED;
            }
        }
    }

    @Override
    protected long keepAliveSent() {
        return lastRequestTime;
    }

    @Override
    protected int allocatePort() throws PortAllocationException {
        return PortAllocator.getInstance().allocate();
    }

    /**
     * Per-track RTP statistics, fed by interleaved RTP and read back when building receiver
     * reports.
     */
    class MediaBuffers {
        /**
         * Stamped on every report as a constant 0.
         */
        private final long timestamp = 0L;
        protected RtpStreamStats audioBuffer = new RtpStreamStats(0L);
        protected RtpStreamStats videoBuffer = new RtpStreamStats(0L);

        private void appendAudio(RtpPacket packet) {
            audioBuffer.addPacket(packet);
        }

        private void appendVideo(RtpPacket packet) {
            videoBuffer.addPacket(packet);
        }

        private WrappedMessage toRtcpCompound(RtpStreamStats buffer) {
            List compound = new java.util.ArrayList();
            compound.add(toRtcpPacket(buffer));
            return new WrappedMessage(compound);
        }

        /**
         * Adds a report block only once the track has received packets; before that an empty
         * report is sent. Statistics are refreshed right before their values are copied.
         */
        private RtcpPacketBase toRtcpPacket(RtpStreamStats buffer) {
            RtcpPacketBase packet = new RtcpPacket();
            packet.setTimestamp(this.timestamp);
            if (buffer.hasPackets()) {
                ReportBlock report = new ReportBlock();
                buffer.updateStatistics();
                report.setSsrc(buffer.getSsrc());
                report.setCumulativeLost((int) buffer.getCumulativeLost());
                report.setFractionLost((short) (int) buffer.getFractionLost());
                report.setExtendedHighestSequence(buffer.getExtendedHighestSequence());
                report.setJitter(buffer.getJitter());
                report.setLastSenderReport(buffer.getLastSenderReport());
                report.setDelaySinceLastSenderReport(buffer.getDelaySinceLastSenderReport());
                packet.addReportBlock(report);
            }
            return packet;
        }
    }
}
