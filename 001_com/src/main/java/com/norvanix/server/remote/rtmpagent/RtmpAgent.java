/*
 * Pulls a stream from a remote RTMP server and bridges it into the local media side as a pull
 * agent. The constructor splits the configured URI into a connection URI and a remote stream name,
 * and creates an RtmpConnection whose state changes drive transitionTo. Callers must run init,
 * which runs connect and then start; CONNECTED registers the connection and publishes or plays the
 * stream locally. Incoming RTMP audio and video arrive through writeMessage and go to the local
 * side, through inBuffer when play has created one. The local side answers through call, and
 * stateLock serialises every state change.
 */
package com.norvanix.server.remote.rtmpagent;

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
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentInitException;
import com.norvanix.server.remote.AgentState;
import com.norvanix.server.remote.PullAgent;
import com.norvanix.server.remote.webrtc.AgentException;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;
import com.norvanix.server.remote.rtmp.ConnectionListener;
import com.norvanix.server.remote.rtmp.PlayMetaData;
import com.norvanix.server.remote.rtmp.PublisherRole;
import com.norvanix.server.remote.rtmp.RtmpConnection;
import com.norvanix.server.rtmp.rtmp.message.ChunkSizeMessage;
import com.norvanix.server.rtmp.rtmp.message.MediaMessage;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;
import com.norvanix.server.rtmp.rtmp.RtmpSession;
import com.norvanix.server.rtmp.rtmp.server.MessageHandler;
import com.norvanix.util.StreamConverter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtmpAgent extends PullAgent implements RtmpSession {

    private final static Logger log = LoggerFactory.getLogger("RtmpAgent");
    /**
     * Per-client logger, set when the connection reaches CONNECTED; writeMessage passes it to
     * messageStats.
     */
    private Logger sessionLog;
    /**
     * Default SDP set on every agent's stream: one H264 video payload and several mpeg4-generic
     * audio payloads at different sample rates, all receive-only.
     */
    protected static String sdp = "v=0\r\n"
            + "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "t=0 0\r\n"
            + "a=sdplang:en\r\n"
            + "m=video 0 RTP/AVP 95\r\n"
            + "a=rtpmap:95 H264/90000\r\n"
            + "a=fmtp:95 profile-level-id=42e01f;packetization-mode=1\r\n"
            + "a=recvonly\r\n"
            + "m=audio 0 RTP/AVP 103 96 97 98 99 100 102 108 104\r\n"
            + "a=rtpmap:108 mpeg4-generic/48000/1\r\n"
            + "a=rtpmap:96 mpeg4-generic/8000/1\r\n"
            + "a=rtpmap:97 mpeg4-generic/11025/1\r\n"
            + "a=rtpmap:98 mpeg4-generic/12000/1\r\n"
            + "a=rtpmap:99 mpeg4-generic/16000/1\r\n"
            + "a=rtpmap:100 mpeg4-generic/22050/1\r\n"
            + "a=rtpmap:104 mpeg4-generic/24000/1\r\n"
            + "a=rtpmap:102 mpeg4-generic/32000/1\r\n"
            + "a=rtpmap:103 mpeg4-generic/44100/1\r\n"
            + "a=recvonly\r\n";

    /**
     * Matches from the first '?' up to the next '/' or the end, so group 0 includes the '?'
     * itself.
     */
    private static final Pattern queryPattern = Pattern.compile("\\?([^/]+)");

    static {
        // the default SDP may be overridden from the configuration
        sdp = Config.getInstance().readConfigAsString("rtmp_agent.sdp", sdp);
    }

    private final RtmpConnection client;
    private final AgentRole role;
    private final Object stateLock = new Object();
    private String remoteStreamName;
    /**
     * Starts at NEW; connect only acts in NEW, and the move to CONNECTED is only allowed from NEW.
     */
    private AgentState state = AgentState.NEW;
    /**
     * Read once from settings in the constructor; play only creates inBuffer when this is true.
     */
    private boolean bufferEnabled = false;
    /**
     * Non-null only between play and shutdown or failure; while set, writeMessage routes media
     * through it instead of straight to the local side.
     */
    private BufferedFlashStreamingHandler inBuffer;
    /**
     * Presents this agent's stream to inBuffer: the name and media session id come from the live
     * stream object, setters are ignored and play metadata is null.
     */
    private StreamDescriptor streamAdapter;
    private MessageHandler messageStats = new MessageHandler();

    public RtmpAgent(final AgentFilter filter, AgentRole agentContext,
                     AgentListener agentCallbacks)
            throws PortAllocationException, URISyntaxException {
        // The manager singleton is handed to the base class as the agent storage.
        super(filter, RtmpAgentManager.getInstance());
        stream.setMediaProvider("Flash");
        stream.setSdp(sdp);
        // The query is cut out before parsing so that it does not end up in the path or the stream
        // name.
        String uriQuery = extractQuery(uri.toString());
        URI basicUri = new URI(uri.toString().replace(uriQuery, ""));
        String path = basicUri.getPath();
        if (path != null) {
            // Empty pieces from leading, trailing or doubled slashes are dropped, so "/live/cam1/"
            // gives [live, cam1].
            List<String> urlParts = Arrays.stream(path.split("/"))
                    .filter(o -> !"".equals(o)).collect(Collectors.toList());
            if (urlParts.size() >= 2) {
                remoteStreamName = urlParts.get(urlParts.size() - 1);
                String basicUrlString = normalizeUri(basicUri.toASCIIString(), uriQuery);
                try {
                    basicUri = new URI(basicUrlString);
                } catch (URISyntaxException e) {
                    log.error("Failed to normalize rtmp uri " + basicUrlString);
                }
            } else {
                // With fewer than two path pieces no stream name is taken from the URI, and
                // basicUri is passed on without its query.
                if (Strings.isNullOrEmpty(remoteStreamName)) {
                    log.error("URI does not contain stream name and remote stream name is not specified!");
                }
            }
        }
        role = agentContext;
        addListener(agentCallbacks);
        // The connection always acts as an RTMP subscriber, whatever the agent role; writer
        // failures are only logged at debug level.
        client = new RtmpConnection(null, basicUri, remoteStreamName, new FFOutputWriterListener() {
            @Override
            public void initFailed(FFInitException e) {
                if (log.isDebugEnabled()) {
                    log.debug("initFailed", e);
                }
            }

            @Override
            public void writeFailed(WriteException e) {
                if (log.isDebugEnabled()) {
                    log.debug("writeFailed", e);
                }
            }
        }, PublisherRole.SUBSCRIBER);
        client.setListener(new ConnectionListener() {
            @Override
            public void onStateChanged(RtmpConnection client) {
                try {
                    switch (client.getState()) {
                        case AUTH_FAILED:
                            transitionTo(AgentState.FAILED);
                            break;
                        case CONNECTED:
                            transitionTo(AgentState.CONNECTED);
                            sessionLog = WCSClients.getInstance().findByClientId(
                                    RtmpAgent.this.getClientId()).getLogger("RtmpAgent");
                            break;
                        case PLAYING:
                            try {
                                // Has its own catch, so a refused transition here is logged with
                                // the same message as the outer catch.
                                transitionTo(AgentState.PROCESSED_REMOTE);
                            } catch (AgentException ste) {
                                RtmpAgent.log.error("Failed ", ste);
                            }
                            break;
                        case FAILED:
                            transitionTo(AgentState.FAILED);
                            break;
                        case STOPPED:
                            transitionTo(AgentState.STOPPED);
                            break;
                    }
                } catch (AgentException ste) {
                    RtmpAgent.log.error("Failed ", ste);
                }
            }
        });
        // Makes the connection deliver RTMP messages to writeMessage.
        client.setSession(this);
        setName("RTMP-AGENT-" + getClientId());
        int timeout = Settings.RTMP_ACTIVITY_TIMER_TIMEOUT.getValue();
        // The second argument scales the timeout by the cool-off setting, e.g. 10 and 3 give 30.
        configureActivity(timeout, timeout * Settings.RTMP_ACTIVITY_TIMER_COOL_OFF_PERIOD.getValue());

        bufferEnabled = Settings.RTMP_IN_BUFFER_ENABLED.getValue();

        streamAdapter = new StreamDescriptor() {

            @Override
            public void setName(String name) {
            }

            @Override
            public String getName() {
                return stream.getName();
            }

            @Override
            public PlayMetaData getPlayMetaData() {
                return null;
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

    private String normalizeUri(String basicUri, String uriQuery) {
        // Removes "/" plus the stream name at its last occurrence and appends the query; the -1
        // drops the slash before the name.
        return basicUri.substring(0, basicUri.lastIndexOf(remoteStreamName) - 1) + uriQuery;
    }

    private static String extractQuery(String url) {
        Matcher matcher = queryPattern.matcher(url);
        if (matcher.find()) {
            return matcher.group(0);
        }
        // A URI without '?' yields "", so the replace in the constructor leaves it unchanged.
        return "";
    }

    public void connect() throws Exception {
        // Only a NEW agent opens the connection; in any other state this does nothing.
        if (AgentState.NEW.equals(state)) {
            try {
                client.connect();
            } catch (Exception e) {
                // On a failed connect the agent is shut down, which releases the port and moves to
                // STOPPED, before the error is rethrown to init.
                shutdown();
                throw e;
            }
        }
    }

    private void transitionTo(AgentState newState) throws AgentException {
        // The new state is recorded only when its branch ends without throwing; a refused
        // transition leaves state unchanged.
        synchronized (stateLock) {
            switch (newState) {
                case FAILED:
                    // FAILED releases the client and local side, notifies the failure, calls
                    // the base shutdown and closes inBuffer.
                    client.disconnect();
                    local.disconnect(RtmpAgent.this, "");
                    notifyPlayFailed("Stream failed");
                    super.shutdown();
                    if (inBuffer != null) {
                        inBuffer.stop();
                        inBuffer = null;
                    }
                    break;
                case CONNECTED:
                    // Connection and stream are registered with the local side only once. A second
                    // CONNECTED throws, e.g. "Transition from CONNECTED to CONNECTED".
                    if (AgentState.NEW.equals(state)) {
                        stream.setMediaProvider("Flash");
                        stream.setMediaSessionId(UUID.randomUUID().toString());
                        Connection connection = new Connection();
                        connection.setMediaProviders(Lists.newArrayList("Flash"));
                        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
                        local.connection(RtmpAgent.this, connection);
                        // A SUBSCRIBER role publishes the pulled stream locally as "pull"; any
                        // other role asks the local side to play it as "push".
                        if (AgentRole.SUBSCRIBER.equals(getRole())) {
                            stream.setPublished(true);
                            stream.setMediaType("pull");
                            local.publishStream(RtmpAgent.this, stream);
                        } else {
                            stream.setPublished(false);
                            stream.setMediaType("push");
                            local.playStream(RtmpAgent.this, stream);
                        }
                    } else {
                        throw new AgentException("Transition from " + state + " to " +
                                AgentState.CONNECTED);
                    }
                    break;
                case PROCESSED_REMOTE:
                    // Reached when the remote side starts playing: the stream SDP is handed to the
                    // local side and listeners are told playback can begin.
                    local.setRemoteSDP(RtmpAgent.this, stream);
                    notifyReadyToPlay();
                    break;
                case STOPPED:
                    // After FAILED both sides are already disconnected, so STOPPED only records
                    // the state.
                    if (!state.equals(AgentState.FAILED)) {
                        client.disconnect();
                        local.disconnect(RtmpAgent.this, "");
                    }
                    break;
                // Reached from call on "setRemoteSDP"; only the state is recorded.
                case PROCESSED_LOCAL:
                    break;
                default:
                    throw new AgentException("Failed to transition to state " + newState);
            }
            setState(newState);
        }
    }

    private void setState(AgentState state) {
        this.state = state;
        log.info("Agent " + getClientId() + " changed state to " + this.state);
    }

    @Override
    protected boolean doSessionRefresh() {
        return false;
    }

    @Override
    protected void shutdownInternal() {
        // Frees the port that allocatePort took from the same port manager.
        WcsPortManagerHolder.getPortManager().release(listeningPort);
    }

    @Override
    protected long keepAliveSent() {
        // Gives the base class the time of the last keepalive the connection received.
        return client.lastKeepaliveReceived();
    }

    @Override
    protected int allocatePort() throws PortAllocationException {
        return WcsPortManagerHolder.getPortManager().allocate();
    }

    @Override
    public void shutdown() {
        // The base shutdown runs first, then the buffer is stopped, then STOPPED disconnects both
        // sides unless the agent had already failed.
        super.shutdown();
        if (inBuffer != null) {
            inBuffer.stop();
            inBuffer = null;
        }
        try {
            transitionTo(AgentState.STOPPED);
        } catch (AgentException e){
            log.error("Failed to shutdown ", e);
        }
    }

    @Override
    public boolean matchesByFilter(IAgentFilter filterCriteria) {
        // A null filter matches every agent, and a filter of any other IAgentFilter type matches
        // none.
        if (filterCriteria == null){
            return true;
        }
        if (!(filterCriteria instanceof AgentFilter)) {
            return false;
        }

        AgentFilter filter = (AgentFilter) filterCriteria;
        boolean reuseUri = Settings.RTMP_PULL_ALLOW_TO_REUSE_URI.getValue();
        // When URI reuse is off, an exact URI match is enough, whatever status or stream name the
        // filter asks for. Otherwise each non-null field must match: exact URI, status ignoring
        // case, local stream name. E.g. a filter with this URI and status "FAILED" against a
        // CONNECTED agent matches only when reuse is off.
        return (filter.getUri() != null && filter.getUri().equals(uri.toASCIIString()) && !reuseUri) ||
                ((filter.getUri() == null || filter.getUri().equals(uri.toASCIIString()))
                && (filter.getStatus() == null || filter.getStatus().equalsIgnoreCase(state.toString()))
                && (filter.getLocalStreamName() == null || filter.getLocalStreamName().equals(stream.getName())));

    }


    @Override
    public boolean matchesByUri(String rtmpUri) {
        // Unlike matchesByFilter, this compares URIs ignoring case.
        return rtmpUri.equalsIgnoreCase(getUri().toASCIIString());
    }

    @Override
    public void binaryCall(byte[] data) {
    }

    @Override
    public void call(String call, Object... args) {
        if ( log.isDebugEnabled() ) {
            log.debug("Received command " + call);
        }
        // The SDP is taken from the second argument and only logged; the move to PROCESSED_LOCAL
        // is what matters.
        if (call.equals("setRemoteSDP")) {
            String sdp = args[1].toString();
            log.info("Sdp from media engine " + sdp);
            try {
                transitionTo(AgentState.PROCESSED_LOCAL);
            } catch (AgentException e) {
                log.error("Failed ", e);
            }
        } else if ("notifyPublishError".equals(call)) {
            try {
                transitionTo(AgentState.FAILED);
            } catch (AgentException e) {
                log.error("Failed ", e);
            }
        } else if ("notifyStreamStatusEvent".equals(call)) {
            // Only a FAILED status fails the agent; every other status event, and every other
            // command, is ignored.
            Stream stream = StreamConverter.convert((TransferObject) args[0]);
            if (StreamStatus.FAILED.equals(stream.getStatus())) {
                log.error("Stream local failed");
                try {
                    transitionTo(AgentState.FAILED);
                } catch (AgentException e) {
                    log.error("Failed ", e);
                }
            }
        }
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
    public void disconnect(int code, String reason) {
    }

    /**
     * Builds a filter from the current stream name, media session id, URI and state; status and
     * URI are compared by matchesByFilter.
     */
    public AgentFilter createFilter() {
        AgentFilter filter = new AgentFilter();
        filter.setLocalMediaSessionId(stream.getMediaSessionId());
        filter.setLocalStreamName(stream.getName());
        filter.setUri(uri.toASCIIString());
        filter.setStatus(state.toString());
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
        // Creates the buffer only once and only when buffering is enabled; later calls leave a
        // running buffer alone.
        if (bufferEnabled && inBuffer == null) {
            inBuffer = new BufferedFlashStreamingHandler(Settings.RTMP_IN_BUFFER_START_SIZE.getValue(), Settings.RTMP_IN_BUFFER_INITIAL_SIZE.getValue(),
                    Settings.RTMP_IN_BUFFER_POLLING_TIME.getValue(), Settings.RTMP_IN_BUFFER_MAX_BUFFERINGS_ALLOWED.getValue());
            inBuffer.start();

        }
    }

    @Override
    public void init(IStreamProfile streamProfile) throws AgentInitException {
        super.init(streamProfile);
        try {
            // Any failure from connect or start is wrapped, so callers only see
            // AgentInitException.
            connect();
            start();
        } catch (Exception e) {
            throw new AgentInitException(e);
        }
    }

    @Override
    public void writeMessage(RtmpMessage message) {
        if (message == null) {
            log.error("Message null");
            return;
        }
        // Every non-null message passes through the statistics before dispatch, whatever its type.
        messageStats.beforeWrite(sessionLog);
        if (log.isDebugEnabled()) {
            log.debug("Write messages - " + message.getHeader().getType());
        }

        switch (message.getHeader().getType()) {
            case AUDIO:
                // Marks the stream as having audio as soon as the first audio packet arrives;
                // video does the same with setHasVideo.
                stream.setHasAudio(true);
                messageStats.handle(sessionLog, message);
                // With a buffer the packet is handed over and not sent directly, so media reaches
                // the local side by one path only.
                if (inBuffer != null) {
                    inBuffer.onAudioPacket(
                            this, streamAdapter, message.getHeader().getTimestamp(),
                            ((MediaMessage) message).getData());
                    return;
                }
                local.playRtmpAudioPacket(
                        this, stream.getName(), message.getHeader().getTimestamp(),
                        ((MediaMessage) message).getData());
                return;
            case VIDEO:
                stream.setHasVideo(true);
                messageStats.handle(sessionLog, message);
                if (inBuffer != null) {
                    inBuffer.onVideoPacket(
                            this, streamAdapter, message.getHeader().getTimestamp(),
                            ((MediaMessage) message).getData());
                    return;
                }
                local.playRtmpVideoPacket(
                        this, stream.getName(), message.getHeader().getTimestamp(),
                        ((MediaMessage) message).getData());
                return;
            // The chunk size is recorded, and because this case has no return it also reaches the
            // debug log below.
            case CHUNK_SIZE:
                ChunkSizeMessage csm = (ChunkSizeMessage) message;
                messageStats.handleChunkSize(sessionLog, csm.getChunkSize());

        }

        if (log.isDebugEnabled()) {
            log.debug("Don't know how to process " + message.getHeader().getType());
        }
    }

    public void release() {

    }
}
