/*
 * Pulls one RTMP stream from a remote server into the local media side, or plays a local stream,
 * depending on the role. The constructor splits the inherited URI into a connection URI and a
 * remote stream name. It then wires an RtmpConnection whose state changes drive the agent's own
 * state machine through changeState. CONNECTED registers a connection and publishes or plays the
 * stream locally, PLAYING hands the SDP to the local side, and FAILED or STOPPED tear both sides
 * down. Media reaches writeMessage and is forwarded to the local side directly, or through a
 * buffer that play starts. Commands from the local side arrive through call and can fail the
 * agent.
 */
package com.norvanix.server.remote.rtmp;

import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.utils.buffer.BufferedFlashStreamingHandler;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.IAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.port.WcsPortManagerHolder;
import com.norvanix.server.remote.AgentInitException;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.AgentState;
import com.norvanix.server.remote.BaseAgent;
import com.norvanix.server.remote.webrtc.AgentException;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;
import com.norvanix.server.rtmp.rtmp.RtmpSession;
import com.norvanix.server.rtmp.rtmp.message.ChunkSizeMessage;
import com.norvanix.server.rtmp.rtmp.message.MediaMessage;
import com.norvanix.server.rtmp.rtmp.server.MessageHandler;
import com.norvanix.util.AmfConverter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * RTMP pull agent
 */
public class RtmpPullAgent extends BaseAgent implements RtmpSession {

    private static final Logger logger = LoggerFactory.getLogger("RtmpAgent");

    private Logger streamLogger;
    /**
     * Sent to the local side as the stream's SDP; the static block lets the rtmp_agent.sdp config
     * entry replace it before any agent is built.
     */
    protected static String defaultSdp = "v=0\r\no=- 1988962254 1988962254 IN IP4 0.0.0.0\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=sdplang:en\r\nm=video 0 RTP/AVP 95\r\na=rtpmap:95 H264/90000\r\na=fmtp:95 profile-level-id=42e01f;packetization-mode=1\r\na=recvonly\r\nm=audio 0 RTP/AVP 103 96 97 98 99 100 102 108 104\r\na=rtpmap:108 mpeg4-generic/48000/1\r\na=rtpmap:96 mpeg4-generic/8000/1\r\na=rtpmap:97 mpeg4-generic/11025/1\r\na=rtpmap:98 mpeg4-generic/12000/1\r\na=rtpmap:99 mpeg4-generic/16000/1\r\na=rtpmap:100 mpeg4-generic/22050/1\r\na=rtpmap:104 mpeg4-generic/24000/1\r\na=rtpmap:102 mpeg4-generic/32000/1\r\na=rtpmap:103 mpeg4-generic/44100/1\r\na=recvonly\r\n";

    static {
        defaultSdp = Config.getInstance().readConfigAsString("rtmp_agent.sdp", defaultSdp);
    }

    private final RtmpConnection rtmpConnection;
    private final AgentRole role;
    /**
     * Guards every transition in changeState, the only caller of setAgentState.
     */
    private final Object stateLock = new Object();
    private String remoteStreamName;
    private AgentState agentState = AgentState.NEW;
    private boolean inBufferEnabled = false;
    private BufferedFlashStreamingHandler inBuffer;
    private StreamDescriptor mediaStream;
    /**
     * One handler per agent, fed every audio, video and chunk-size message together with
     * streamLogger.
     */
    private MessageHandler messageHandler = new MessageHandler();

    /**
     * Construct RTMP agent by remote uri
     *
     */
    public RtmpPullAgent(final AgentFilter filter, AgentRole role, AgentListener listener)
            throws PortAllocationException, URISyntaxException {
        super(filter, RtmpAgentRegistry.getInstance());
        stream.setMediaProvider("Flash");
        stream.setSdp(defaultSdp);
        // Starts as the full URI and is replaced below by the URI without its last path segment
        // once a stream name is found.
        URI connUri = uri;
        String path = uri.getPath();
        if (path != null) {
            // Empty pieces from leading, trailing or doubled slashes are dropped, so only real
            // path segments are counted.
            List<String> splitted = Arrays.stream(path.split("/")).filter(s -> !"".equals(s)).collect(Collectors.toList());
            if (splitted.size() >= 2) {
                remoteStreamName = splitted.get(splitted.size() - 1);
                String uriStr = uri.toASCIIString();
                try {
                    connUri = new URI(uriStr.substring(0, uriStr.lastIndexOf(remoteStreamName) - 1));
                } catch (URISyntaxException e) {
                    logger.error("Failed to normalize rtmp uri " + uriStr);
                }
            } else if (Strings.isNullOrEmpty(remoteStreamName)) {
                logger.error("URI does not contain stream name and remote stream name is not specified!");
            }
        }
        this.role = role;
        addListener(listener);
        // The writer-listener callbacks only log at debug level.
        rtmpConnection = new RtmpConnection(null, connUri, remoteStreamName,
                new FFOutputWriterListener() {
                    @Override
                    public void initFailed(FFInitException e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("initFailed", e);
                        }
                    }

                    @Override
                    public void writeFailed(WriteException e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("writeFailed", e);
                        }
                    }
                }, PublisherRole.SUBSCRIBER);

        rtmpConnection.setListener(new ConnectionListener() {
            @Override
            public void onStateChanged(RtmpConnection connection) {
                try {
                    // Maps connection states onto agent states. States not listed are ignored, and
                    // an AgentException from a refused transition is logged, not rethrown.
                    switch (connection.getState()) {
                        case AUTH_FAILED:
                            changeState(AgentState.FAILED);
                            break;
                        case CONNECTED:
                            changeState(AgentState.CONNECTED);
                            // The per-client logger is looked up only once CONNECTED is reached,
                            // so streamLogger is null for any message written before then.
                            streamLogger = WCSClients.getInstance().findByClientId(getClientId()).getLogger("RtmpAgent");
                            break;
                        case PLAYING:
                            try {
                                changeState(AgentState.PROCESSED_REMOTE);
                            } catch (AgentException e) {
                                logger.error("Failed ", e);
                            }
                            break;
                        case FAILED:
                            changeState(AgentState.FAILED);
                            break;
                        case STOPPED:
                            changeState(AgentState.STOPPED);
                            break;
                        default:
                            break;
                    }
                } catch (AgentException e) {
                    logger.error("Failed ", e);
                }
            }
        });
        // Being the connection's session is how remote media reaches writeMessage.
        rtmpConnection.setSession(this);
        setName("RTMP-AGENT-" + getClientId());
        // The second argument is the timeout multiplied by the cool-off setting; for example, 10
        // and 3 give 30.
        configureActivity(Settings.RTMP_ACTIVITY_TIMER_TIMEOUT.getValue(), Settings.RTMP_ACTIVITY_TIMER_TIMEOUT.getValue()*Settings.RTMP_ACTIVITY_TIMER_COOL_OFF_PERIOD.getValue());
        inBufferEnabled = Settings.RTMP_IN_BUFFER_ENABLED.getValue();
        // Adapter handed to inBuffer. It reads name and media session id from the current stream
        // on each call, so the session id set in changeState is seen. Its setters do nothing and
        // it gives no play metadata.
        mediaStream = new StreamDescriptor() {

            @Override
            public void setName(String name) {
            }

            @Override
            public PlayMetaData getPlayMetaData() {
                return null;
            }

            @Override
            public String getName() {
                return stream.getName();
            }

            @Override
            public String getMediaSessionId() {
                return stream.getMediaSessionId();
            }

            @Override
            public void setMediaSessionId(String mediaSessionId) {
            }
        };
    }

    public void connect() throws Exception {
        // Only a NEW agent opens the connection; later calls do nothing. If opening fails,
        // shutdown runs, including the STOPPED transition, and the error is passed on.
        if (AgentState.NEW.equals(agentState)) {
            try {
                rtmpConnection.connect();
            } catch (Exception e) {
                shutdown();
                throw e;
            }
        }
    }

    private void changeState(AgentState state) throws AgentException {
        // The new state is recorded only after the case's side effects finish, so a refused
        // transition or a throwing call leaves the previous state.
        synchronized (stateLock) {
            switch (state) {
                case CONNECTED:
                    // CONNECTED is accepted only from NEW; a repeated CONNECTED throws instead of
                    // registering the stream a second time.
                    if (AgentState.NEW.equals(agentState)) {
                        stream.setMediaProvider("Flash");

                        // A fresh session id for each connect, which createFilter and the
                        // mediaStream adapter then report.
                        stream.setMediaSessionId(UUID.randomUUID().toString());

                        Connection conn = new Connection();
                        conn.setMediaProviders(Lists.newArrayList("Flash"));
                        conn.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");

                        local.connection(this, conn);

                        // A SUBSCRIBER agent publishes the stream into the local side as a pull;
                        // any other role plays it from the local side as a push.
                        if (AgentRole.SUBSCRIBER.equals(getRole())) {
                            stream.setPublished(true);
                            stream.setMediaType("pull");
                            local.publishStream(this, stream);
                        } else {
                            stream.setPublished(false);
                            stream.setMediaType("push");
                            local.playStream(this, stream);
                        }
                    } else {
                        throw new AgentException("Transition from " + agentState + " to " + AgentState.CONNECTED);
                    }
                    break;
                // Reached from the setRemoteSDP command; only the state is recorded.
                case PROCESSED_LOCAL:
                    break;
                case PROCESSED_REMOTE:
                    local.setRemoteSDP(this, stream);
                    notifyReadyToPlay();
                    break;
                case FAILED:
                    // FAILED tears down both sides, reports the failure, runs the base shutdown
                    // and closes inBuffer.
                    rtmpConnection.disconnect();
                    local.disconnect(this, "");
                    notifyPlayFailed("Stream failed");
                    // super.shutdown is used rather than this.shutdown, whose own STOPPED
                    // transition would run nested inside this one.
                    super.shutdown();
                    if (inBuffer != null) {
                        inBuffer.stop();
                        inBuffer = null;
                    }
                    break;
                case STOPPED:
                    // After FAILED both sides are already disconnected, so STOPPED only records
                    // the state.
                    if (!agentState.equals(AgentState.FAILED)) {
                        rtmpConnection.disconnect();
                        local.disconnect(this, "");
                    }
                    break;
                default:
                    // Any state without a case above, such as NEW, is refused.
                    throw new AgentException("Failed to transition to state " + state);
            }
            setAgentState(state);
        }
    }

    private void setAgentState(AgentState state) {
        agentState = state;
        logger.info("Agent " + getClientId() + " changed state to " + agentState);

    }

    @Override
    protected boolean doSessionRefresh() {
        return false;
    }

    @Override
    protected void shutdownInternal() {
        // Returns the port obtained by allocatePort to the shared port manager.
        WcsPortManagerHolder.getPortManager().release(listeningPort);
    }

    @Override
    protected long keepAliveSent() {
        // Answers with the last keepalive the connection received.
        return rtmpConnection.lastKeepaliveReceived();
    }

    @Override
    protected int allocatePort() throws PortAllocationException {
        return WcsPortManagerHolder.getPortManager().allocate();
    }

    @Override
    public void shutdown() {
        // Base shutdown runs first, then the buffer is stopped. Then STOPPED disconnects the
        // connection and the local side unless the agent had already FAILED.
        super.shutdown();
        if (inBuffer != null) {
            inBuffer.stop();
            inBuffer = null;
        }
        try {
            changeState(AgentState.STOPPED);
        } catch (AgentException e) {
            logger.error("Failed to shutdown ", e);
        }
    }

    @Override
    public boolean matchesByFilter(IAgentFilter filter) {
        // A null filter matches every agent; a filter of any other IAgentFilter type matches none.
        if (filter == null)
            return true;
        if (!(filter instanceof AgentFilter))
            return false;
        AgentFilter agentFilter = (AgentFilter) filter;
        boolean allow_to_reuse_uri = Settings.RTMP_PULL_ALLOW_TO_REUSE_URI.getValue();
        // && binds tighter than ||, so there are two ways to match. With URI reuse disabled, a
        // filter naming this exact URI matches whatever its status or stream name. Otherwise URI,
        // status (ignoring case) and local stream name must each be null in the filter or equal
        // this agent's. Example: with reuse enabled, an equal URI but status FAILED while the
        // agent is CONNECTED does not match.
        return (agentFilter.getUri() != null && agentFilter.getUri().equals(uri.toASCIIString()) && !allow_to_reuse_uri) ||
                (agentFilter.getUri() == null || agentFilter.getUri().equals(uri.toASCIIString()))
                        && (agentFilter.getStatus() == null || agentFilter.getStatus().equalsIgnoreCase(agentState.toString()))
                        && (agentFilter.getLocalStreamName() == null
                        || agentFilter.getLocalStreamName().equals(stream.getName()));
    }

    @Override
    public boolean matchesByUri(String transportName) {
        // Compares against the full URI, stream name included, ignoring case.
        return transportName.equalsIgnoreCase(getUri().toASCIIString());
    }

    @Override
    public void call(String cmd, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug("Received command " + cmd);
        }
        // Only the SDP answer, a publish error and a FAILED stream status change the state; other
        // commands are ignored.
        if (cmd.equals("setRemoteSDP")) {
            // The SDP is the second argument and is only logged.
            String remoteSdp = args[1].toString();
            logger.info("Sdp from media engine " + remoteSdp);
            try {
                changeState(AgentState.PROCESSED_LOCAL);
            } catch (AgentException e) {
                logger.error("Failed ", e);
            }
        } else if ("notifyPublishError".equals(cmd)) {
            try {
                changeState(AgentState.FAILED);
            } catch (AgentException e) {
                logger.error("Failed ", e);
            }
        } else if ("notifyStreamStatusEvent".equals(cmd)) {
            // The first argument is converted from a transfer object to a Stream; any status other
            // than FAILED is ignored.
            Stream s = AmfConverter.toStream((TransferObject) args[0]);
            if (StreamStatus.FAILED.equals(s.getStatus())) {
                logger.error("Stream local failed");
                try {
                    changeState(AgentState.FAILED);
                } catch (AgentException e) {
                    logger.error("Failed ", e);
                }
            }
        }

    }

    @Override
    public void binaryCall(byte[] cmd) {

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
    public void setPageUrl(String url) {

    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    public void onDisconnected() {

    }

    @Override
    public void disconnect(int code, String reason) {

    }

    /**
     * Describes the agent as it is now. The status string is what matchesByFilter compares
     * ignoring case, so the filter matches this agent until its state or session changes.
     */
    public AgentFilter createFilter() {
        AgentFilter filter = new AgentFilter();
        filter.setLocalMediaSessionId(stream.getMediaSessionId());
        filter.setLocalStreamName(stream.getName());
        filter.setUri(uri.toASCIIString());
        filter.setStatus(agentState.toString());
        return filter;
    }

    @Override
    public AgentRole getRole() {
        return role;
    }

    @Override
    public AgentState getAgentState() {
        return agentState;
    }

    @Override
    public void play() {
        // Creates and starts the buffer once while enabled; shutdown and FAILED clear it, so a
        // later play starts a new one.
        if (inBufferEnabled && inBuffer == null) {
            // Arguments are start size, initial size, polling time and maximum bufferings allowed,
            // in that order.
            inBuffer = new BufferedFlashStreamingHandler(Settings.RTMP_IN_BUFFER_START_SIZE.getValue(),
                    Settings.RTMP_IN_BUFFER_INITIAL_SIZE.getValue(),
                    Settings.RTMP_IN_BUFFER_POLLING_TIME.getValue(),
                    Settings.RTMP_IN_BUFFER_MAX_BUFFERINGS_ALLOWED.getValue());
            inBuffer.start();
        }
    }

    @Override
    public void init(IStreamProfile profile) throws AgentInitException {
        super.init(profile);
        try {
            // connect already shuts the agent down on failure; any exception from connect or start
            // is wrapped as an AgentInitException.
            connect();
            start();
        } catch (Exception e) {
            throw new AgentInitException(e);
        }
    }

    @Override
    public void writeMessage(RtmpMessage message) {
        if (message == null) {
            logger.error("Message null");
            return;
        }
        // Runs for every non-null message, before its type is looked at.
        messageHandler.beforeWrite(streamLogger);
        if (logger.isDebugEnabled()) {
            logger.debug("Write messages - " + message.getHeader().getType());
        }
        switch (message.getHeader().getType()) {
            case AUDIO:
                // Marks the stream as carrying audio. Audio and video payloads are cast to
                // MediaMessage and go through inBuffer when play started one, otherwise straight
                // to the local side under the stream's name.
                stream.setHasAudio(true);
                messageHandler.handle(streamLogger, message);
                if (inBuffer != null) {
                    inBuffer.onAudioPacket(this, mediaStream,
                            message.getHeader().getTimestamp(),
                            ((MediaMessage)message).getData());
                } else {
                    local.playRtmpAudioPacket(this, stream.getName(),
                            message.getHeader().getTimestamp(),
                            ((MediaMessage)message).getData());
                }
                break;
            case VIDEO:
                stream.setHasVideo(true);
                messageHandler.handle(streamLogger, message);
                if (inBuffer != null) {
                    inBuffer.onVideoPacket(this, mediaStream,
                            message.getHeader().getTimestamp(),
                            ((MediaMessage)message).getData());
                } else {
                    local.playRtmpVideoPacket(this, stream.getName(),
                            message.getHeader().getTimestamp(),
                            ((MediaMessage)message).getData());
                }
                break;
            case CHUNK_SIZE:
                ChunkSizeMessage chunkMessage = (ChunkSizeMessage)message;
                // The new chunk size from the remote is handed to messageHandler.
                messageHandler.handleChunkSize(streamLogger, chunkMessage.getChunkSize());
            default:
                if (logger.isDebugEnabled()) {
                    logger.debug("Don't know how to process " + message.getHeader().getType());
                }
        }

    }

}
