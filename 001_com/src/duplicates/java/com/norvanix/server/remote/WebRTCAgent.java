/*
 * Runs one agent that links a stream on the local server with a stream on a remote server over a
 * WebSocket signalling connection, carrying WebRTC SDP between the local media engine and the
 * remote side. init opens the socket. Once the socket reports CONNECTED, a "connection" message is
 * sent, and the remote reply "getVersion" moves the agent to CONNECTED and registers the local
 * stream. The local engine's SDP then arrives through call("setRemoteSDP") and goes to the remote
 * as playStream or publishStream, and the remote SDP comes back through onMessage and is handed to
 * the local side. All state changes go through transitionTo under stateLock, and entering FAILED
 * or STOPPED tears down both sides through cleanup.
 */
package com.norvanix.server.remote;

import com.norvanix.cdn.profile.IAudioStreamProfile;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.network.port.PortAllocationException;
import com.norvanix.server.network.port.PortAllocator;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.IAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.impl.VideoRateStat;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentInitException;
import com.norvanix.server.remote.PullAgent;
import com.norvanix.server.remote.AgentState;
import com.norvanix.server.remote.webrtc.AgentException;
import com.norvanix.server.remote.webrtc.connection.WebRTCConnectionFactory;
import com.norvanix.server.remote.webrtc.connection.WebRTCMessage;
import com.norvanix.server.ws.json.JsonSerializer;
import com.norvanix.server.ws.client.WsConnection;
import com.norvanix.server.ws.client.WsConnectionListener;
import com.norvanix.server.ws.client.WsConnectionState;
import com.norvanix.util.StreamConverter;
import com.google.common.collect.Lists;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages connected streams based on web rtc protocol
 */
public class WebRTCAgent extends PullAgent {

    private static final Logger LOG = LoggerFactory.getLogger("WCSAgent");
    /**
     * Read once when the class loads. When it is null, no custom ACL value is added to the
     * connection message, even if customValue is set.
     */
    private static final String clientAclPropertyName = Settings.CLIENT_ACL_PROPERTY_NAME.getValue();

    /**
     * Describes the stream on the remote server. Its SDP comes from the local media engine, and it
     * is the payload of the playStream or publishStream message.
     */
    private final Stream remoteStream;
    private final WsConnection wsConnection;
    private final AgentRole role;
    /**
     * After construction this changes only through setState, whose callers all hold stateLock;
     * getAgentState reads it under the same lock.
     */
    private AgentState state = AgentState.NEW;
    private final String customValue;
    /**
     * Set to true once by markReadyToPlay and never reset; volatile so isReadyToPlay sees the
     * write without taking a lock.
     */
    private volatile boolean readyToPlay = false;

    public WebRTCAgent(AgentFilter filter, AgentRole role, AgentListener listener, String customValue) throws PortAllocationException, URISyntaxException {
        super(filter, WebRTCAgentManager.getInstance());
        this.role = role;
        this.customValue = customValue;
        addListener(listener);
        // With no remote name in the filter, the last uri path segment is used: "/live/cam1"
        // splits into "", "live", "cam1" and gives "cam1"; "/cam1" gives "cam1"; "/live/" gives
        // "live" because split drops trailing empties; an empty path yields one segment and leaves
        // the name null.
        String remoteName = filter.getRemoteStreamName();
        String path = uri.getPath();

        if (path == null) {
            path = "";
        }
        if (remoteName == null) {
            final String divider = "/";
            String[] pathSegments = path.split(divider);
            if (pathSegments.length > 2) {
                remoteName = pathSegments[pathSegments.length - 1];
            } else if (pathSegments.length > 1) {
                remoteName = pathSegments[pathSegments.length - 1];
            }
        }

        remoteStream = new Stream();
        remoteStream.setName(remoteName);
        // The cast requires the filter's profiles to be a VideoStreamProfileList. The first
        // profile supplies the initial width and height, which applyProfile may later overwrite.
        remoteStream.setProfiles((VideoStreamProfileList) filter.getProfiles());
        if (remoteStream.getProfiles() != null && !remoteStream.getProfiles().isEmpty()) {
            VideoStreamProfile profile = remoteStream.getProfiles().get(0);
            remoteStream.setWidth(profile.getWidth());
            remoteStream.setHeight(profile.getHeight());
        }

        // Turns the video orientation extension on for both the remote and the local stream, so
        // the two sides match.
        if (Settings.WCS_AGENT_FORCE_VIDEO_ORIENTATION.getValue()){
            remoteStream.setCvoExtension(true);
            stream.setCvoExtension(true);
        }

        // This listener maps socket states to agent states and remote messages to calls on the
        // local side; socket states other than the three handled are ignored.
        wsConnection = WebRTCConnectionFactory.getInstance().create(uri);
        wsConnection.setListener(new WsConnectionListener<WebRTCMessage>() {
            @Override
            public void onStateChange(WsConnection source, WsConnectionState state) {
                try {
                    switch (state) {
                        // The socket is open, so the agent introduces itself with a "connection"
                        // message naming WebRTC as media provider. It adds the ACL property with
                        // customValue only when both are set.
                        case CONNECTED: {
                            Connection connection = new Connection();
                            connection.setAppKey("defaultApp");
                            connection.setMediaProviders(Lists.newArrayList("WebRTC"));
                            if (clientAclPropertyName != null && customValue != null) {
                                connection.setCustom(clientAclPropertyName, customValue);
                            }
                            WebRTCMessage megMessage = new WebRTCMessage();
                            megMessage.setMessage("connection");
                            megMessage.setData(Lists.newArrayList(connection));
                            source.send(megMessage);
                            break;
                        }
                        // A closed socket stops the agent; transitionTo ignores this if the agent
                        // has already failed or stopped.
                        case DISCONNECTED: {
                            transitionTo(AgentState.STOPPED);
                            break;
                        }
                        case FAILED:
                            transitionTo(AgentState.FAILED);
                            break;
                    }
                } catch (AgentException e) {
                    LOG.error(uniqueIdPart + " Failed ", e);
                }
            }

            @Override
            public void onMessage(WebRTCMessage data) {
                // The remote SDP is the second data element. It is stored on the local stream and
                // handed to the local side by the PROCESSED_REMOTE transition.
                if ("setRemoteSDP".equals(data.getMessage())) {
                    String sdp = data.getData().get(1).toString();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(uniqueIdPart + " Remote host sdp " + sdp);
                    }
                    stream.setSdp(sdp);
                    try {
                        transitionTo(AgentState.PROCESSED_REMOTE);
                    } catch (AgentException e) {
                        LOG.error(uniqueIdPart + " Failed ", e);
                    }
                } else if ("getVersion".equals(data.getMessage())) {
                    try {
                        transitionTo(AgentState.CONNECTED);
                    } catch (AgentException e) {
                        LOG.error(uniqueIdPart + " Failed ", e);
                    }
                } else if ("notifyStreamEvent".equals(data.getMessage())) {
                    CallArguments args = new CallArguments(data.getData());
                    Map<String, Object> mappedStreamEvent = args.getArgumentAsMap(0);
                    StreamEvent event = JsonSerializer.getInstance().deserialize(mappedStreamEvent, StreamEvent.class);
                    event.setMediaSessionId(stream.getMediaSessionId());
                    local.sendStreamEvent(WebRTCAgent.this, event);
                } else if ("notifyStreamStatusEvent".equals(data.getMessage())) {
                    CallArguments args = new CallArguments(data.getData());
                    Map<String, Object> mappedStreamStatusEvent = args.getArgumentAsMap(0);
                    Stream stream = JsonSerializer.getInstance().deserialize(mappedStreamStatusEvent, Stream.class);
                    WebRTCAgent.this.stream.setAudioState(stream.getAudioState());
                    WebRTCAgent.this.stream.setVideoState(stream.getVideoState());
                    // A FAILED remote status fails the agent. STOPPED or UNPUBLISHED only closes
                    // the socket here and sets no state directly.
                    if (StreamStatus.FAILED.equals(stream.getStatus())) {
                        try {
                            transitionTo(AgentState.FAILED);
                        } catch (AgentException e) {
                            LOG.error(uniqueIdPart + " Failed ", e);
                        }
                    } else if (StreamStatus.STOPPED.equals(stream.getStatus()) || StreamStatus.UNPUBLISHED.equals(stream.getStatus())) {
                        wsConnection.close();
                    }
                } else if ("outboundVideoRate".equals(data.getMessage())) {
                    // The media session is looked up by the local stream's session id, which is
                    // assigned on entering CONNECTED.
                    MediaSession session = MediaSessionRegistry.getInstance().getSession(stream.getMediaSessionId());
                    CallArguments args = new CallArguments(data.getData());
                    Map<String, Object> mappedVideoRateDeviceError = args.getArgumentAsMap(0);
                    VideoRateStat rate = JsonSerializer.getInstance().deserialize(mappedVideoRateDeviceError, VideoRateStat.class);
                    session.receivedSendBitrateStat(rate.getVideoRate());
                }
            }
        });
        // The cool-off period is the timeout times the cool-off setting; for example, 10 and 3
        // give 30.
        setName("WCS-AGENT-" + getClientId());
        configureActivity(Settings.WCS_ACTIVITY_TIMER_TIMEOUT.getValue(),
                Settings.WCS_ACTIVITY_TIMER_TIMEOUT.getValue() * Settings.WCS_ACTIVITY_TIMER_COOL_OFF_PERIOD.getValue());
    }

    @Override
    protected boolean doSessionRefresh() {
        return false;
    }

    /**
     * Only a NEW agent opens the socket, on listeningPort. If opening fails, shutdown stops the
     * agent, which disconnects the local side and closes the socket, and the error is rethrown to
     * init.
     */
    private void connect() throws Exception {
        if (AgentState.NEW.equals(getAgentState())) {
            try {
                wsConnection.connect(listeningPort);
            } catch (Exception e) {
                shutdown();
                throw e;
            }
        }
    }

    /**
     * Single point for state changes, serialised on stateLock so socket callbacks and local calls
     * cannot interleave; each case sets the state and performs the side effects of entering it.
     * CONNECTED is accepted only from NEW, PROCESSED_LOCAL and PROCESSED_REMOTE from any state,
     * FAILED and STOPPED are skipped when already reached, and NEW throws.
     */
    private void transitionTo(AgentState to) throws AgentException {
        synchronized (stateLock) {
            AgentState from = getAgentState();
            switch (to) {
                case CONNECTED: {
                    if (AgentState.NEW.equals(from)) {
                        setState(to);
                        // A fresh media session id identifies the local stream from here on;
                        // stream events and bitrate stats are routed by it.
                        stream.setMediaProvider("WebRTC");
                        stream.setMediaSessionId(UUID.randomUUID().toString());
                        Connection connection = new Connection();
                        connection.setMediaProviders(Lists.newArrayList("WebRTC"));
                        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
                        local.connection(this, connection);
                        // Roles are mirrored. A SUBSCRIBER pulls the remote stream in, so it
                        // publishes locally as "pull"; any other role pushes a local stream out,
                        // so it plays locally as "push".
                        if (AgentRole.SUBSCRIBER.equals(getRole())) {
                            stream.setPublished(true);
                            stream.setMediaType("pull");
                            stream.setProfiles(remoteStream.getProfiles());
                            local.publishStream(this, stream);
                        } else {
                            stream.setPublished(false);
                            stream.setProfiles(remoteStream.getProfiles());
                            stream.setMediaType("push");
                            local.playStream(this, stream);
                        }
                        break;
                    }
                    throw new AgentException("Transition from " + from + " to " + AgentState.CONNECTED);
                }
                // Entered when the local media engine supplies SDP. The remote stream gets its own
                // session id and PENDING status, then is sent to the remote as playStream for a
                // subscriber or publishStream otherwise.
                case PROCESSED_LOCAL: {
                    setState(to);
                    remoteStream.setMediaProvider("WebRTC");
                    remoteStream.setMediaSessionId(UUID.randomUUID().toString());
                    remoteStream.setHasAudio(true);
                    remoteStream.setHasVideo(true);
                    remoteStream.setStatus(StreamStatus.PENDING);
                    // Only a publisher marks the remote stream as published; other roles apply the
                    // agent's profile to what they request.
                    if (AgentRole.PUBLISHER.equals(getRole())) {
                        remoteStream.setPublished(true);
                        remoteStream.setMediaType("push");
                    } else {
                        applyProfile(remoteStream);
                        remoteStream.setMediaType("pull");
                    }
                    WebRTCMessage msg = new WebRTCMessage();
                    msg.setData(Lists.newArrayList(remoteStream));
                    if (AgentRole.SUBSCRIBER.equals(getRole())) {
                        msg.setMessage("playStream");
                    } else {
                        msg.setMessage("publishStream");
                    }
                    wsConnection.send(msg);
                    break;
                }
                case PROCESSED_REMOTE: {
                    setState(to);
                    // Hands the local stream, which now carries the remote SDP, back to the local
                    // side.
                    local.setRemoteSDP(this, this.stream);
                    break;
                }
                case FAILED: {
                    // A repeated FAILED is ignored, so cleanup and the failure notice run only
                    // once per failure. For a NEW agent the listening port is released first
                    // through shutdownInternal.
                    if (!from.equals(AgentState.FAILED)) {
                        if (AgentState.NEW.equals(getAgentState())) {
                            LOG.warn("Agent " + uri + "  was not initialized, shutdown it.");
                            shutdownInternal();
                        }
                        setState(to);
                        cleanup();
                        // The remote stream's info becomes the failure message, with "FAILED" as
                        // the fallback when it is null.
                        String msg = remoteStream.getInfo();
                        if (msg == null) {
                            msg = "FAILED";
                        }
                        notifyPlayFailed(msg);
                    }
                    break;
                }
                case STOPPED: {
                    // Stopping is skipped after a failure, whose cleanup already ran, and when the
                    // agent is already stopped, so a stop never repeats that cleanup.
                    if (!from.equals(AgentState.FAILED) && !from.equals(to)) {
                        setState(to);
                        cleanup();
                    }
                    break;
                }
                // Only NEW reaches here; an agent cannot return to it.
                default:
                    throw new AgentException("Failed to transition to state " + to);
            }
        }
    }

    private void cleanup() {
        // This calls PullAgent's shutdown, not this class's, which would re-enter
        // transitionTo(STOPPED). Disconnect and close errors are logged, so the state change still
        // completes.
        super.shutdown();
        try {
            local.disconnect(this, "");
            wsConnection.close();
        } catch (Exception e) {
            LOG.error(uniqueIdPart + " Failed to disconnect handlers", e);
        }
    }

    /**
     * Not synchronised itself; every caller is inside transitionTo and holds stateLock.
     */
    private void setState(AgentState state) {
        this.state = state;
        LOG.info("Agent " + getClientId() + " changed state to " + this.state);
    }

    @Override
    protected boolean isReadyToPlay() {
        return readyToPlay;
    }

    /**
     * Returns the listening port to the allocator; transitionTo calls this when a NEW agent enters
     * FAILED.
     */
    @Override
    protected void shutdownInternal() {
        PortAllocator.getInstance().release(listeningPort);
    }

    /**
     * Keep-alive time comes from the signalling socket.
     */
    @Override
    protected long keepAliveSent() {
        return wsConnection.getLastKeepAliveTime();
    }

    @Override
    protected int allocatePort() throws PortAllocationException {
        return PortAllocator.getInstance().allocate();
    }

    /**
     * Stopping goes through the state machine, so a failed or already stopped agent is not cleaned
     * up again.
     */
    @Override
    public void shutdown() {
        try {
            transitionTo(AgentState.STOPPED);
        } catch (AgentException e) {
            LOG.error(uniqueIdPart + " Failed to shutdown ", e);
        }
    }

    /**
     * A null filter matches every agent, and a filter of another type matches none. Otherwise each
     * non-null field must match: status against the state name ignoring case (so "connected"
     * matches CONNECTED), and uri and stream names exactly.
     */
    @Override
    public boolean matchesByFilter(IAgentFilter arg0) {
        if (arg0 == null) {
            return true;
        } else if (!(arg0 instanceof AgentFilter)) {
            return false;
        } else {
            AgentFilter filter = (AgentFilter) arg0;
            return (filter.getStatus() == null || filter.getStatus().equalsIgnoreCase(getAgentState().toString()))
                    && (filter.getUri() == null || filter.getUri().equals(uri.toASCIIString()))
                    && (filter.getLocalStreamName() == null || filter.getLocalStreamName().equals(stream.getName()))
                    && (filter.getRemoteStreamName() == null || filter.getRemoteStreamName().equals(remoteStream.getName()));
        }
    }

    @Override
    public boolean matchesByUri(String arg0) {
        // Compares against the agent's ASCII uri, ignoring case.
        return arg0.equalsIgnoreCase(getUri().toASCIIString());
    }

    /**
     * Entry point for commands from the local side: the engine's SDP, a publish error and local
     * stream status. Other methods are ignored.
     */
    @Override
    public void call(String method, Object... args) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(uniqueIdPart + " Received command " + method);
        }
        // The engine SDP is the second argument. It becomes the remote stream's SDP and triggers
        // PROCESSED_LOCAL, which sends it to the remote.
        if (method.equals("setRemoteSDP")) {
            String sdp = args[1].toString();
            if (LOG.isDebugEnabled()) {
                LOG.debug(uniqueIdPart + " Sdp from media engine " + sdp);
            }
            remoteStream.setSdp(sdp);
            try {
                transitionTo(AgentState.PROCESSED_LOCAL);
            } catch (AgentException e) {
                LOG.error(uniqueIdPart + " Failed ", e);
            }
        } else if ("notifyPublishError".equals(method)) {
            try {
                transitionTo(AgentState.FAILED);
            } catch (AgentException e) {
                LOG.error(uniqueIdPart + " Failed ", e);
            }
        } else if ("notifyStreamStatusEvent".equals(method)) {
            Stream status = StreamConverter.toStream((TransferObject) args[0]);
            if (StreamStatus.FAILED.equals(status.getStatus())) {
                LOG.error(uniqueIdPart + " Stream " + status.getName() + " local failed");
                try {
                    transitionTo(AgentState.FAILED);
                } catch (AgentException e) {
                    LOG.error("Failed ", e);
                }
            } else if (StreamStatus.PUBLISHING.equals(status.getStatus())) {
                markReadyToPlay();
            }
        }
    }

    @Override
    public void binaryCall(byte[] arg0) {
        //do nothing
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
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String arg0) {
        //do nothing for ws agent
    }

    @Override
    public void disconnect(int arg0, String arg1) {
        //do nothing for ws agent
    }

    /**
     * Builds a filter from the agent's current identity. In this class the two session ids are
     * assigned only on entering CONNECTED and PROCESSED_LOCAL.
     */
    public AgentFilter getFilter() {
        AgentFilter result = new AgentFilter();
        result.setLocalMediaSessionId(stream.getMediaSessionId());
        result.setRemoteMediaSessionId(remoteStream.getMediaSessionId());
        result.setLocalStreamName(stream.getName());
        result.setRemoteStreamName(remoteStream.getName());
        result.setUri(uri.toASCIIString());
        result.setStatus(getAgentState().toString());
        return result;
    }

    @Override
    public AgentRole getRole() {
        return role;
    }

    @Override
    public AgentState getAgentState() {
        // Read under stateLock so callers see the latest completed transition.
        AgentState state;
        synchronized (stateLock) {
            state = this.state;
        }
        return state;
    }

    @Override
    public void play() {
        //do nothing
    }

    /**
     * The base init runs first, then the socket is opened and the agent started. Any failure,
     * including one from connect after it stopped the agent, is wrapped in AgentInitException.
     */
    @Override
    public void init(IStreamProfile profile) throws AgentInitException {
        super.init(profile);
        try {
            connect();
            start();
        } catch (Exception e) {
            throw new AgentInitException(e);
        }
    }


    private void markReadyToPlay() {
        readyToPlay = true;
        notifyReadyToPlay();
        // Listeners are cleared right after the ready notice, so this agent no longer holds them
        // afterwards.
        listeners.clear();
    }

    /**
     * applyProfile uses this profile when a non-publisher enters PROCESSED_LOCAL.
     */
    public void setProfile(IStreamProfile profile) {
        this.profile = profile;
    }

    public IStreamProfile getProfile() {
        return profile;
    }

    /**
     * Copies only non-null values, so a null width keeps the width taken in the constructor from
     * the filter's first profile; with no profile nothing changes. Audio supplies only a bitrate.
     */
    private void applyProfile(Stream remoteStream) {
        if (this.profile != null) {
            if (this.profile.getVideo() != null) {
                IVideoStreamProfile videoProfile = this.profile.getVideo();
                if (videoProfile.getBitrate() != null) {
                    remoteStream.setBitrate(videoProfile.getBitrate());
                }
                if (videoProfile.getWidth() != null) {
                    remoteStream.setWidth(videoProfile.getWidth());
                }
                if (videoProfile.getHeight() != null) {
                    remoteStream.setHeight(videoProfile.getHeight());
                }
                if (videoProfile.getQuality() != null) {
                    remoteStream.setQuality(videoProfile.getQuality());
                }
                if (videoProfile.getGop() != null) {
                    remoteStream.setGop(videoProfile.getGop());
                }
                if (videoProfile.getFps() != null) {
                    remoteStream.setFps(videoProfile.getFps());
                }
                if (videoProfile.getCodecImpl() != null) {
                    remoteStream.setCodecImpl(videoProfile.getCodecImpl());
                }
                if (videoProfile.getProfile() != null) {
                    remoteStream.setProfile(videoProfile.getProfile());
                }
                if (videoProfile.getLevel() != null) {
                    remoteStream.setLevel(videoProfile.getLevel());
                }
                if (videoProfile.getPreset() != null) {
                    remoteStream.setPreset(videoProfile.getPreset());
                }
            }
            if (this.profile.getAudio() != null) {
                IAudioStreamProfile audioProfile = this.profile.getAudio();
                if (audioProfile.getBitrate() != null) {
                    remoteStream.setAudioBitrate(audioProfile.getBitrate());
                }
            }
        }
    }
}
