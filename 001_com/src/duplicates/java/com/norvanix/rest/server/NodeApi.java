/*
 * Exposes node administration operations by forwarding each request to the process-wide singletons
 * that own the real state: the load balancer, connected WCS clients and their SIP softphones, the
 * media session registry, transponders, pull, push and mixer agents, the CDN service, settings,
 * the license manager and debugging helpers. Most list and find methods throw a not-found
 * exception instead of returning an empty list, and find methods usually build on the matching get
 * method, so they inherit that exception. Stream termination keeps in-flight work in a list
 * guarded by a private lock. Snapshots are taken asynchronously: takeSnapshot marks a file name as
 * pending, and findSnapshot uses that mark to tell "not written yet" from "never requested".
 */
package com.norvanix.rest.server;

import com.norvanix.frep.ConnectionTracker;
import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.cdn.exception.NodeNotFoundException;
import com.norvanix.cdn.exception.ProfileAlreadyExistException;
import com.norvanix.cdn.exception.ProfileDoesNotExistException;
import com.norvanix.cdn.exception.ProfileInUseException;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.session.SessionDirection;
import com.norvanix.media.session.StatisticsMediaSession;
import com.norvanix.media.session.quality.StreamQualityInfo;
import com.norvanix.media.distributor.DistributorConfig;
import com.norvanix.media.mp4.MediaWriter;
import com.norvanix.media.transponder.TransponderHandler;
import com.norvanix.media.transponder.TransponderRegistry;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.IMultipleRecordInfo;
import com.norvanix.media.output.ffmpeg.IRecordInfo;
import com.norvanix.media.output.ffmpeg.MultipleRecorderProcessorsManager;
import com.norvanix.media.transcoder.ffmpeg.FFDecoderNative;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.sdk.client.AbstractWCSClient;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.client.injector.InjectorRequestBuffer;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Setting;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.server.CdnService;
import com.norvanix.server.NodeStatusCollector;
import com.norvanix.server.Server;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.api.INodeApi;
import com.norvanix.server.commons.api.license.exception.ActivationException;
import com.norvanix.server.commons.api.license.exception.DeactivationException;
import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.commons.rmi.data.IInjectorFilter;
import com.norvanix.server.commons.rmi.data.ILicenseDetails;
import com.norvanix.server.commons.rmi.data.INodeStatus;
import com.norvanix.server.commons.rmi.data.IWCSCallAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.CallConnection;
import com.norvanix.server.commons.rmi.data.impl.CallStartup;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.ConnectionFilter;
import com.norvanix.server.commons.rmi.data.impl.DTMF;
import com.norvanix.server.commons.rmi.data.impl.Data;
import com.norvanix.server.commons.rmi.data.impl.InjectorFilter;
import com.norvanix.server.commons.rmi.data.impl.LicenseDetails;
import com.norvanix.server.commons.rmi.data.impl.MixerConstraintsAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.PullAgentType;
import com.norvanix.server.commons.rmi.data.impl.RestStreamEvent;
import com.norvanix.server.commons.rmi.data.impl.RtspAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.SipCallFilter;
import com.norvanix.server.commons.rmi.data.impl.SnapshotData;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.StreamEventType;
import com.norvanix.server.commons.rmi.data.impl.StreamFilter;
import com.norvanix.server.commons.rmi.data.impl.Transponder;
import com.norvanix.server.commons.rmi.data.impl.TransponderFilter;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.commons.rmi.loadbalancing.impl.LBNode;
import com.norvanix.server.commons.rmi.operations.exception.AgentNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.CallNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.CallStartupException;
import com.norvanix.server.commons.rmi.operations.exception.ClientNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.ConnectionNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.DebugException;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.commons.rmi.operations.exception.MixerConflictException;
import com.norvanix.server.commons.rmi.operations.exception.PullAgentStartupException;
import com.norvanix.server.commons.rmi.operations.exception.RecordException;
import com.norvanix.server.commons.rmi.operations.exception.RtspAgentAlreadyExistsException;
import com.norvanix.server.commons.rmi.operations.exception.RtspAgentNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.RtspAgentStartupException;
import com.norvanix.server.commons.rmi.operations.exception.SessionNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.SnapshotCreateException;
import com.norvanix.server.commons.rmi.operations.exception.SoundFileNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.StreamTerminatingException;
import com.norvanix.server.commons.rmi.operations.exception.TransponderConflictException;
import com.norvanix.server.commons.rmi.operations.exception.TransponderNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.norvanix.server.commons.rmi.setting.ISettingModel;
import com.norvanix.server.admin.tasks.ConnectionDebugger;
import com.norvanix.server.admin.tasks.StreamTerminationListener;
import com.norvanix.server.admin.tasks.StreamTerminator;
import com.norvanix.server.rtmp.RestCallManager;
import com.norvanix.server.rtmp.RtmpClient;
import com.norvanix.server.hls.HLSStreamManager;
import com.norvanix.server.hls.HLSStreamProvider;
import com.norvanix.server.license.activation.ActivationData;
import com.norvanix.server.license.manager.ILicenseManager;
import com.norvanix.server.license.manager.exception.NoValidLicenseFound;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentCallbacks;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.agent.AgentRegistry;
import com.norvanix.server.remote.agent.MixerAgent;
import com.norvanix.server.remote.rtmpagent.RtmpAgent;
import com.norvanix.server.remote.rtmpagent.RtmpAgentManager;
import com.norvanix.server.remote.rtsp.RtspAgent;
import com.norvanix.server.remote.rtsp.RtspAgentManager;
import com.norvanix.server.remote.transcoder.TranscoderAgent;
import com.norvanix.server.remote.transcoder.TranscoderAgentManager;
import com.norvanix.server.remote.webrtc.WsAgent;
import com.norvanix.server.remote.webrtc.WsAgentManager;
import com.norvanix.server.remote.webrtc.callagent.AgentMode;
import com.norvanix.server.remote.webrtc.callagent.WebRtcAgent;
import com.norvanix.server.remote.webrtc.callagent.WebRtcAgentListener;
import com.norvanix.server.remote.webrtc.callagent.WebRtcAgentManager;
import com.norvanix.server.remote.vod.VodAgent;
import com.norvanix.server.remote.vod.VodAgentManager;
import com.norvanix.server.rtmfp.balancer.LoadBalancerManager;
import com.norvanix.sfu.RoomManager;
import com.norvanix.sfu.room.RoomApi;
import com.norvanix.sip.call.SipCall;
import com.norvanix.util.StreamConverter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeApi implements INodeApi {

    private static final Logger log = LoggerFactory.getLogger(NodeApi.class);

    /**
     * Guards activeStreamTerminations, a plain ArrayList that is read and changed both by
     * terminateStream on the request thread and by the termination listener callbacks, which may
     * run after task.start() has handed the work off.
     */
    private final Object lock = new Object();

    /** all snapshots currently made*/
    private final Map<String, Stream> requestedSnapshots = new ConcurrentHashMap<>();

    /**
     * Taken from the RestCallManager singleton once in the constructor; createCall and the
     * deprecated call method start SIP calls through it only after all their checks pass.
     */
    private RestCallManager restCalls;

    /**
     * Holds each stream whose termination has been started but has not yet reported success or
     * failure; contains and remove rely on Stream equality, so one stream is never terminated
     * twice at the same time through this class.
     */
    private List<Stream> activeStreamTerminations = new ArrayList<>();

    public NodeApi() {
        restCalls = RestCallManager.getInstance();
    }

    /**
     * Every load-balancing method from here through getLoadBalancingStatus forwards unchanged to
     * the balancer held by the LoadBalancerManager singleton; this class adds no checks,
     * conversion or state of its own.
     */
    @Override
    public List<LBNode> getNodes() {
        return LoadBalancerManager.getInstance().getBalancer().getNodes();
    }

    @Override
    public void addNode(LBNode node) {
        LoadBalancerManager.getInstance().getBalancer().addNode(node);
    }

    @Override
    public void updateNode(LBNode node) {
        LoadBalancerManager.getInstance().getBalancer().updateNode(node);
    }

    @Override
    public void removeNode(String nodeId) {
        LoadBalancerManager.getInstance().getBalancer().removeNode(nodeId);
    }

    @Override
    public void saveNodes() throws Exception {
        LoadBalancerManager.getInstance().getBalancer().saveNodes();
    }

    @Override
    public Boolean startLoadBalancing() {
        return LoadBalancerManager.getInstance().getBalancer().startLoadBalancing();
    }

    @Override
    public Boolean stopLoadBalancing() {
        return LoadBalancerManager.getInstance().getBalancer().stopLoadBalancing();
    }

    @Override
    public Map<String, String> getLoadBalancingStatus() {
        return LoadBalancerManager.getInstance().getBalancer().getLoadBalancingStatus();
    }

    @Override
    public Boolean isAlive() {
        // Returns a constant: any answer at all shows the node is reachable, so there is nothing
        // to compute.
        return true;
    }

    @Override
    public INodeStatus getServerStatus() {
        // The collector is refreshed first so the status returned on the next line reflects the
        // moment of the request rather than the last periodic update.
        NodeStatusCollector.getInstance().updateNodeStatus();
        return NodeStatusCollector.getInstance().getNodeStatus();
    }

    @Override
    public void sendData(Data data) throws ClientNotFoundException {
        // The data's session id is used as the client id; the payload is converted by
        // StreamConverter and delivered to the client as an "OnDataEvent" call, and an unknown
        // session gives ClientNotFoundException.
        WCSClient client = WCSClients.getInstance().findByClientId(data.getSessionId());
        if (client != null) {
            client.getClient()
                    .call("OnDataEvent", StreamConverter.toClientData(data));
        } else {
            throw new ClientNotFoundException();
        }
    }

    @Override
    public List<Connection> getConnections() throws ConnectionNotFoundException {
        // Builds one Connection per registered WCS client, in the registry's list order.
        List<Connection> connections = new ArrayList<Connection>();
        for (WCSClient client : WCSClients.getInstance().list()) {
            connections.add(client.getConnection());
        }
        // No clients means an exception rather than an empty list, and findConnections inherits
        // this through its call below.
        if (connections.isEmpty()) {
            throw new ConnectionNotFoundException();
        }
        return connections;
    }

    @Override
    public List<Connection> findConnections(ConnectionFilter filter) throws ConnectionNotFoundException {
        List<Connection> result = new ArrayList<>();
        // Because getConnections throws when nothing is connected, a search with no clients fails
        // before any filter is applied; a search where none of, say, three connections matches
        // throws the same exception further down.
        List<Connection> all = getConnections();
        for (Connection connection : all) {
            if (connection.matchesFilter(filter)) {
                result.add(connection);
            }
        }
        if (result.isEmpty()) {
            throw new ConnectionNotFoundException();
        }
        return result;
    }

    @Override
    public void setLogLevelForConnection(String sessionId, String level) {
        WCSClient client = WCSClients.getInstance().findByClientId(sessionId);
        // A null or empty level does nothing; otherwise the name is uppercased so "debug" works
        // like "DEBUG", and toLevel with a null default returns null for an unknown name such as
        // "verbose", which leaves the client's level as it was.
        if (!Strings.isNullOrEmpty(level)) {
            Level levelObj = Level.toLevel(level.toUpperCase(), null);
            if (levelObj != null) {
                client.setLoggerLevel(levelObj);
            }
        }
    }

    @Override
    public void terminateConnection(String sessionId) throws ConnectionNotFoundException {
        WCSClient client = WCSClients.getInstance().findByClientId(sessionId);
        if (client != null) {
            // Always closes with code 1000 and a fixed reason; use disconnect when the caller
            // needs to choose the code and reason.
            client.getClient().disconnect(1000, "Disconnected by rest /terminate");
        } else {
            throw new ConnectionNotFoundException();
        }
    }

    @Override
    public void createCall(CallStartup call)
            throws UrlConflictException, StreamConflictException, CallStartupException {
        log.info("createCall: " + call);
        // A call without an id is only logged and ignored, with no exception, so the caller cannot
        // tell it apart from success.
        if (call.getCallId() == null) {
            log.warn("Can not create call without id");
            return;
        }
        // getCall scans every client's softphone, so the id must be unique across the whole node,
        // not only within one client.
        if (getCall(call.getCallId()) != null) {
            throw new UrlConflictException("Call-id is already used with other call " + call.getCallId());
        }
        // The stream-name check runs only when a target stream name is given; a null or empty name
        // skips it.
        if (!Strings.isNullOrEmpty(call.getToStream()) &&
                MediaSessionRegistry.getInstance().findByStreamName(call.getToStream()) != null) {
            throw new StreamConflictException("Stream name " + call.getToStream() + " is already used");
        }

        // The login is validated and must be non-null by this point; the optional authentication
        // name is validated only when present.
        if (!validateSipLogin(call.getSipLogin()) || (call.getSipAuthenticationName() != null && !validateSipLogin(call.getSipAuthenticationName()))) {
            throw new CallStartupException("SIP login or authentication name contains reserved symbols");
        }

        // Starting the call is the last step, so any failed check above leaves nothing started.
        restCalls.startCall(call);
    }

    @Override
    public void createWCSCallAgent(Connection credentials) throws UrlConflictException {
        log.info("createWCSCallAgent: " + credentials);
        // The manager is asked twice for the same credentials; only the second answer decides
        // whether the agent already exists.
        WebRtcAgentManager.getInstance().getAgent(credentials);
        if (WebRtcAgentManager.getInstance().getAgent(credentials) != null) {
            throw new UrlConflictException("Agent already exists");
        }

        // The anonymous listener overrides nothing, so no extra handling is attached to the new
        // agent's events here.
        WebRtcAgentManager.getInstance().createAgent(credentials, AgentMode.NONE, new WebRtcAgentListener() {
           // do nothing
        });
    }

    @Override
    public List<IWCSCallAgentFilter> getWCSCallAgents() {
        // Unlike most list methods in this class, an empty result is returned as an empty list,
        // not an exception.
        List<IWCSCallAgentFilter> result = new ArrayList<>();
        List<WebRtcAgent> agents = WebRtcAgentManager.getInstance().getAgents();
        for (WebRtcAgent agent : agents) {
            result.add(agent.toFilter());
        }
        return result;
    }

    @Override
    public void terminateWCSCallAgent(Connection credentials) {
        // An agent that cannot be found is ignored silently.
        WebRtcAgent agent = WebRtcAgentManager.getInstance().getAgent(credentials);
        if (agent != null) {
            agent.terminate();
        }
    }

    @Override
    public void callWCSCallAgent(Call call) {
        // The agent id comes from the call's custom field "wcsCallAgentId"; when no agent has that
        // id, the request is only logged and no exception reaches the caller.
        String id = call.getCustomAsString("wcsCallAgentId", "");
        WebRtcAgent agent = WebRtcAgentManager.getInstance().getAgentById(id);
        if (agent != null) {
            agent.call(call);
        } else {
            log.warn("Failed to find agent with id " + id);
        }
    }

    @Override
    public void hangupWCSCallAgent(Call call) {
        // Looks the agent up the same way as callWCSCallAgent, with the same logged-only outcome
        // for an unknown id.
        String id = call.getCustomAsString("wcsCallAgentId", "");
        WebRtcAgent agent = WebRtcAgentManager.getInstance().getAgentById(id);
        if (agent != null) {
            agent.hangup(call);
        } else {
            log.warn("Failed to find agent with id " + id);
        }
    }

    @Override
    @Deprecated
    public void call(CallConnection call) throws UrlConflictException {
        // Runs the same null-id and duplicate-id checks as createCall, but not its stream-name or
        // SIP login checks, before starting the call.
        log.info("call: " + call);
        if (call.getCallId() == null) {
            log.warn("Can not create call without id");
            return;
        }
        if (getCall(call.getCallId()) != null) {
            throw new UrlConflictException("Call-id is already used with other call " + call.getCallId());
        }
        restCalls.startCall(call);
    }

    /**
     * Search call by CallId
     * @param callId
     * @return
     */
    public SipCall getCall(String callId) {
        // Linear scan over every client and every call in its softphone; the first call whose id
        // equals callId wins, and null is returned when none does.
        for (WCSClient client : WCSClients.getInstance().list()) {
            if (client.getSoftphone() != null) {
                for (SipCall call: client.getSoftphone().getCalls().getAll()) {
                    if (call.getId().equals(callId)) {
                        return call;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public List<Call> findCalls(SipCallFilter filter) throws CallNotFoundException {
        // Each matching SipCall is converted to the transport Call type; no match across all
        // softphones gives CallNotFoundException.
        List<Call> result = new ArrayList<>();
        for (WCSClient client : WCSClients.getInstance().list()) {
            if (client.getSoftphone() != null) {
                for (SipCall call : client.getSoftphone().getCalls().getAll()) {
                    if (call.matchesFilter(filter)) {
                        result.add(StreamConverter.toCall(call));
                    }
                }
            }
        }
        if (result.isEmpty()) {
            throw new CallNotFoundException();
        }
        return result;
    }

    @Override
    public List<Call> getCalls() throws CallNotFoundException {
        // Collects every call from every client that has a softphone, and throws when the node has
        // none.
        List<Call> calls = new ArrayList<Call>();
        for (WCSClient client : WCSClients.getInstance().list()) {
            if (client.getSoftphone() != null) {
                for (SipCall call: client.getSoftphone().getCalls().getAll()) {
                    calls.add(StreamConverter.toCall(call));
                }
            }
        }
        if (calls.isEmpty()) {
            throw new CallNotFoundException();
        }
        return calls;
    }

    @Override
    @Deprecated
    public String getCallStatus(String callId) throws CallNotFoundException {
        SipCall call = getCall(callId);
        if (call != null) {
            // The state is returned as its toString text, for example the enum constant name when
            // the state is an enum.
            return call.getState().toString();
        } else {
            throw new CallNotFoundException();
        }
    }

    @Override
    public void hangup(String callId) throws CallNotFoundException {
        SipCall call = getCall(callId);
        if (call != null) {
            try {
                // A failed hangup is only logged, and the method goes on to drop the call's RTMP
                // connection anyway.
                call.hangup("Normal call clearing");
            } catch (SoftphoneCallException e) {
                log.error("Can not hangup call " + callId, e);
            }

            // The connection is closed only when the call's client is an RtmpClient; other client
            // types are left connected.
            IClient client = call.getRtmpClient().getClient();
            if (client instanceof RtmpClient) {
                ((RtmpClient)client).getConnection().disconnect(client, "Disconnected by hangup");
            }
        } else {
            throw new CallNotFoundException();
        }
    }

    @Override
    public void sendDTMF(DTMF dtmf) throws CallNotFoundException {
        SipCall call = getCall(dtmf.getCallId());
        if (call != null) {
            try {
                // A send failure is logged and swallowed, so the caller sees success even when no
                // DTMF went out.
                call.sendDtmf(dtmf.getDtmf(), dtmf.getType());
            } catch (SoftphoneCallException e) {
                log.error("Can not send DTMF for call" + dtmf.getCallId(), e);
            }
        } else {
            throw new CallNotFoundException();
        }
    }

    @Override
    public void injectSound(String callId, String soundFileName, boolean stereo)
            throws CallNotFoundException, SoundFileNotFoundException {
        // The id is tried first as a SIP call id and then as a transponder id; the stereo flag is
        // used only on the transponder path, and a missing sound file becomes
        // SoundFileNotFoundException on either path.
        SipCall call = getCall(callId);
        if (call != null) {
            try {
                call.injectSound(soundFileName);
            } catch (FileNotFoundException e) {
                throw new SoundFileNotFoundException(e.getMessage());
            }
        } else {
            TransponderHandler transponder = TransponderRegistry.getInstance().getTransponder(callId);
            if (transponder != null) {
                MediaSession session = transponder.getMediaSession();
                try {
                    session.startInjectSound(soundFileName, stereo);
                } catch (FileNotFoundException e) {
                    throw new SoundFileNotFoundException(e.getMessage());
                }
            } else {
                throw new CallNotFoundException("Call not found");
            }
        }
    }

    @Override
    public void injectStream(String callId, String remoteStreamName) throws Exception {
        // Only SIP calls are searched here, with no transponder fallback as in injectSound.
        SipCall call = getCall(callId);
        if (call != null) {
            call.injectStream(remoteStreamName);
        } else {
            throw new CallNotFoundException("Call not found");
        }
    }

    @Override
    public void terminateInjectStream(String callId)
            throws StreamNotFoundException, CallNotFoundException, FormatNotSupportedException {
        // Only SIP calls are searched; stream and format exceptions from the call itself pass
        // through unchanged.
        SipCall call = getCall(callId);
        if (call != null) {
            call.terminateInjectStream();
        } else {
            throw new CallNotFoundException("Call not found");
        }
    }

    @Override
    public void stopInjectSound(String callId) throws TransponderNotFoundException {
        // Unlike injectSound, the id is looked up only in the transponder registry, so a SIP call
        // id gives TransponderNotFoundException.
        TransponderHandler transponder = TransponderRegistry.getInstance().getTransponder(callId);
        if (transponder != null) {
            MediaSession session = transponder.getMediaSession();
            session.stopInjectSound();
        } else {
            throw new TransponderNotFoundException();
        }
    }

    @Override
    public void disconnect(String sessionId, int code, String reason) throws ClientNotFoundException {
        WCSClient client = WCSClients.getInstance().findByClientId(sessionId);
        if (client != null) {
            // Passes the caller's code and reason straight to the client's disconnect.
            client.getClient().disconnect(code, reason);
        } else {
            throw new ClientNotFoundException();
        }
    }

    @Override
    public List<Stream> getStreams() throws StreamNotFoundException {
        // A fresh list is filled from the registry; getStream, both findStreams methods and
        // takeSnapshot call this method, so they all throw StreamNotFoundException when the node
        // has no streams.
        List<Stream> streams = new ArrayList<Stream>();
        streams.addAll(MediaSessionRegistry.getInstance().getAllStreams());
        if (streams.isEmpty()) {
            throw new StreamNotFoundException();
        }
        return streams;
    }

    @Override
    public void sendStreamEvent(final RestStreamEvent event) throws StreamNotFoundException {
        // Streams are matched by name only; findStreams throws when the name matches nothing.
        StreamFilter filter = new StreamFilter();
        filter.setName(event.getStreamName());
        List<Stream> streams = findStreams(filter);
        // Only the first published stream with that name gets the event; when all matches are
        // subscribers, nothing is sent and no error is raised.
        streams.stream()
                .filter(Stream::isPublished)
                .findFirst()
                .ifPresent(stream -> {
                    StreamEvent streamEvent = new StreamEvent();
                    streamEvent.setMediaSessionId(stream.getMediaSessionId());
                    streamEvent.setType(StreamEventType.data);
                    streamEvent.setPayload(event.getPayload());
                    // Events can be delivered only through a MediaWCSClient; for any other client
                    // type the event is dropped with a warning.
                    MediaWCSClient client = getMediaWCSClient(stream);
                    if (client != null) {
                        client.processStreamEvent(streamEvent);
                    } else {
                        log.warn("Can not find MediaWCSClient for stream {} ", stream.getMediaSessionId());
                    }
                });
    }

    @Override
    public Stream getStream(String mediaSessionId) throws StreamNotFoundException {
        // Linear scan over all streams by media session id; getStreams already throws when there
        // are none.
        for (Stream stream : getStreams()) {
            if (stream.getMediaSessionId().equals(mediaSessionId)) {
                return stream;
            }
        }
        throw new StreamNotFoundException();
    }

    @Override
    public void terminateStream(List<String> mediaSessionIdList) throws StreamNotFoundException, StreamTerminatingException {
        // A null or empty id list is rejected with StreamNotFoundException, the same as a list
        // where no id is found.
        if (mediaSessionIdList != null && !mediaSessionIdList.isEmpty()) {
            int count = 0;
            for (String id: mediaSessionIdList) {
                Stream stream = null;
                try {
                    stream = getStream(id);
                } catch (StreamNotFoundException e) {
                    continue;
                }
                // count includes streams already being terminated: for ids [a, b, c] where only b
                // exists and is already terminating, count ends at 1, nothing new starts and no
                // exception is thrown.
                count++;
                synchronized (lock) {
                    // A stream already in activeStreamTerminations is skipped, so repeated
                    // requests do not start a second terminator for it.
                    if (activeStreamTerminations.contains(stream)) {
                        //already started, continue
                        continue;
                    }
                }
                // Published streams are terminated as publishers and all others as subscribers.
                SessionDirection direction = stream.isPublished() ? SessionDirection.PUBLISH : SessionDirection.SUBSCRIBE;
                StreamTerminator task = new StreamTerminator(getMediaWCSClient(stream), stream,
                        "Stopped by rest /terminate", direction, new StreamTerminationListener() {
                    // Both success and failure remove the stream, so a later request can try again
                    // after a failed termination.
                    @Override
                    public void sessionTerminated(Stream stream) {
                        synchronized (NodeApi.this.lock) {
                            activeStreamTerminations.remove(stream);
                        }
                    }

                    @Override
                    public void sessionTerminationFailed(Stream stream) {
                        synchronized (NodeApi.this.lock) {
                            activeStreamTerminations.remove(stream);
                        }
                    }
                });
                // The stream is recorded before the task starts; if it were added after start, a
                // fast callback could remove it first and leave it marked as terminating forever.
                synchronized (lock) {
                    activeStreamTerminations.add(stream);
                }
                task.start();
            }
            // Reached only when every id was unknown.
            if (count <= 0) {
                throw new StreamNotFoundException();
            }
        } else {
            throw new StreamNotFoundException();
        }
    }

    @Override
    public Map<String, Number> getMetrics(String id, String name) throws StreamNotFoundException {
        MediaSession session = null;
        // The id takes priority: when both id and name are given, the name is ignored; when both
        // are null, the lookup is skipped and the method throws.
        if (id != null) {
            session = MediaSessionRegistry.getInstance().findById(id);
        } else if (name != null) {
            session = MediaSessionRegistry.getInstance().findByStreamName(name);
        }
        // Only sessions that keep statistics can answer; any other session type is reported as not
        // found.
        if (session != null && session instanceof StatisticsMediaSession) {
            StatisticsMediaSession stats = (StatisticsMediaSession) session;
            Map<String, Number> result = new HashMap<String, Number>();
            // A published stream reports incoming statistics and a subscribed stream reports
            // outgoing ones, since that is the direction in which the node handles its media.
            if (stats.getStream().isPublished()) {
                if (stats.getAudioSession() != null &&
                        stats.getAudioSession().getIncomingAudioStatistics() != null) {
                    // Audio metrics go in first, so where audio and video use the same metric key,
                    // the video value put in next replaces the audio one.
                    result.putAll(stats.getAudioSession().getIncomingAudioStatistics().getMetrics());
                }
                if (stats.getVideoSession() != null &&
                        stats.getVideoSession().getIncomingVideoStatistics() != null) {
                    result.putAll(stats.getVideoSession().getIncomingVideoStatistics().getMetrics());
                }
            } else {
                if (stats.getAudioSession() != null &&
                        stats.getAudioSession().getOutgoingAudioStatistics() != null) {
                    result.putAll(stats.getAudioSession().getOutgoingAudioStatistics().getMetrics());
                }

                if (stats.getVideoSession() != null &&
                        stats.getVideoSession().getOutgoingVideoStatistics() != null) {
                    result.putAll(stats.getVideoSession().getOutgoingVideoStatistics().getMetrics());
                }
            }

            // A session with neither audio nor video statistics yields an empty map rather than an
            // error.
            return result;
        }
        throw new StreamNotFoundException("stream not found, id " + id + ", name " + name);
    }

    /**
     * Start collecting stream in/out data with specified cycle interval
     *
     * @param mediaSessionId mediaSessionId to monitor
     * @throws StreamNotFoundException
     * @throws IOException
     */
    @Override
    public void startMetricRecord(String mediaSessionId, int interval)
            throws StreamNotFoundException, IOException, DebugException {
        // Looks the session up by id only; recording then runs with the given interval inside the
        // session.
        MediaSession session = MediaSessionRegistry.getInstance()
                .findById(mediaSessionId);
        if (session == null) {
            throw new StreamNotFoundException("stream not found, id " + mediaSessionId);
        } else {
            session.startMetricRecord(interval);
        }
    }

    /**
     * Stop collecting stream data writing
     *
     * @param mediaSessionId mediaSessionId to stop
     * @throws StreamNotFoundException
     * @throws IOException
     */
    @Override
    public void stopMetricRecord(String mediaSessionId) throws StreamNotFoundException, IOException {
        // The same id-only lookup as startMetricRecord; stopping is left to the session.
        MediaSession session = MediaSessionRegistry.getInstance()
                .findById(mediaSessionId);
        if (session == null) {
            throw new StreamNotFoundException("stream not found, id " + mediaSessionId);
        } else {
            session.stopMetricRecord();
        }
    }

    /**
     * Stop recording with mediaSessionId
     *
     * @param mediaSessionId mediaSessionId to stop recording
     */
    @Override
    public void stopRecording(String mediaSessionId) throws StreamNotFoundException, RecordException {
        MediaSession session = MediaSessionRegistry.getInstance().findById(mediaSessionId);

        // An unknown id and an existing session that is not recording are reported with different
        // exceptions.
        if (session == null) {
            throw new StreamNotFoundException("Publish stream not found, id " + mediaSessionId);
        } else {
            FileRecorder fileRecorder = session.getFileRecorder();
            if (fileRecorder == null || !fileRecorder.isRecording()) {
                throw new RecordException("Publish stream is not recording, id " + mediaSessionId);
            } else {
                // The record flags on the session and its stream are cleared before the recorder
                // is stopped, so anything reading the flags during the stop already sees recording
                // as off.
                session.setRecord(false);
                session.getStream().setRecord(false);
                fileRecorder.stopRecording();
            }
        }
    }

    /**
     * Start recording with mediaSessionId
     *
     * @param mediaSessionId mediaSessionId to record
     * @param config         configuration to record
     */
    @Override
    public void startRecording(String mediaSessionId, FileRecordConfig config)
            throws StreamNotFoundException, RecordException {
        MediaSession session = MediaSessionRegistry.getInstance().findById(mediaSessionId);
        // Only a session whose stream is in publishing status can be recorded; subscriber or
        // stopped sessions are treated as not found.
        if (session == null || !session.getStream().isPublishingStatus()) {
            throw new StreamNotFoundException("Publish stream not found, id " + mediaSessionId);
        } else {
            FileRecorder fileRecorder = session.getFileRecorder();
            // With no recorder yet, a new one is created from the config; an existing recorder is
            // reused for a new record further down.
            if (fileRecorder == null) {
                try {
                    fileRecorder = session.createFileRecorder(config);
                } catch (Exception e) {
                    // The session is told about the failure before the exception is rethrown, so
                    // it can clean up its record state.
                    session.stopRecordByException(e);
                    throw e;
                }
                // A null recorder without an exception is also a failure, reported as
                // RecordException.
                if (fileRecorder == null) {
                    log.error("Failed to start recording on stream id " + mediaSessionId);
                    throw new RecordException("Failed to start fileRecorder");
                }
            } else {
                // An existing recorder gets a new recorder thread first and is then asked to start
                // a new record with the given config.
                session.setNewRecorderThread();
                fileRecorder.requestStartNewRecord(config);
            }
        }
    }

    public void startMultipleRecorder(String uri) throws ConflictException {
        // Recorders are keyed by uri, and a uri that AgentFactory does not accept is rejected as a
        // conflict before the manager is touched.
        if (!AgentFactory.isSupportedUrl(uri)) {
            throw new ConflictException("Bad uri format: " + uri);
        }

       MultipleRecorderProcessorsManager.getInstance().createRecorder(uri);
    }

    public void addStreamToMultipleRecorder(String uri, String mediaSessionId)
            throws StreamNotFoundException, ConflictException, NotFoundException {

        // Checks in order: uri format, then that the session exists and is publishing; only then
        // is the session added to the recorder for that uri.
        if (!AgentFactory.isSupportedUrl(uri)) {
            throw new ConflictException("Bad uri format: " + uri);
        }

        MediaSession session = MediaSessionRegistry.getInstance().findById(mediaSessionId);
        if (session == null || !session.getStream().isPublishingStatus()) {
            throw new StreamNotFoundException("Publish stream not found, id " + mediaSessionId);
        } else {
            MultipleRecorderProcessorsManager.getInstance().addStream(uri, session);
        }
    }

    public void removeStreamFromMultipleRecorder(String uri, String mediaSessionId)
            throws StreamNotFoundException, ConflictException {

        // Runs the same checks as adding; removal goes through the manager's static removeStream
        // rather than its instance.
        if (!AgentFactory.isSupportedUrl(uri)) {
            throw new ConflictException("Bad uri format: " + uri);
        }

        MediaSession session = MediaSessionRegistry.getInstance().findById(mediaSessionId);
        if (session == null || !session.getStream().isPublishingStatus()) {
            throw new StreamNotFoundException("Publish stream not found, id " + mediaSessionId);
        } else {
            MultipleRecorderProcessorsManager.removeStream(uri, session);
        }
    }

    public void stopMultipleRecorder(String uri) throws ConflictException {
        // Closing a recorder requires only a supported uri; no session check is needed.
        if (!AgentFactory.isSupportedUrl(uri)) {
            throw new ConflictException("Bad uri format: " + uri);
        }

        MultipleRecorderProcessorsManager.getInstance().closeRecorder(uri);
    }


    /**
     * Take one png snapshot of the publishing stream
     *
     * @return file name
     */
    @Override
    public String takeSnapshot(String streamName) throws StreamNotFoundException {
        // Picks the first published stream with that name whose client is an AbstractWCSClient;
        // when a match has no such client, the loop goes on, and when nothing fits,
        // StreamNotFoundException is thrown.
        for (Stream stream : getStreams()) {
            if (stream.isPublished() && stream.getName().equals(streamName)) {
                AbstractWCSClient client = getStreamingClient(stream);
                // The name is the escaped stream name between "stream-" and the current
                // milliseconds plus ".png"; for a stream the escaper leaves as "cam1" taken at
                // 12345 ms it would be "stream-cam1-12345.png".
                final String fileName = "stream-" + HLSStreamProvider.escapeName(streamName, false) + "-" +
                        System.currentTimeMillis() + ".png";
                if (client != null) {
                    MediaSession session = MediaSessionRegistry
                            .getInstance()
                            .findByStreamName(stream.getName());
                    MediaClient mediaClient = session.getMediaClient();
                    // The name is marked pending before the request is sent, so a findSnapshot
                    // arriving before the image is written returns null instead of failing.
                    requestedSnapshots.put(fileName, stream);
                    mediaClient.takeSnapshot(new DistributorConfig() {
                        @Override
                        public void fail(String reason, Exception e) {
                            log.error(reason, e);
                            requestedSnapshots.remove(fileName);
                        }

                        @Override
                        public void fulfill(String img) {
                            // The file goes into the configured snapshot directory, under the same
                            // name that takeSnapshot returned to the caller.
                            File f = new File(Config.getFullPath(Settings.SNAPSHOT_AUTO_DIR.getValue() + "/" + fileName));
                            try {
                                Files.createParentDirs(f);
                                // The image arrives Base64 encoded and is decoded to raw PNG bytes
                                // before writing; parent directories are created first so a
                                // missing snapshot directory does not fail the write.
                                Files.write(org.apache.commons.codec.binary.Base64.decodeBase64(img), new File(f.getAbsolutePath()));
                            } catch (IOException e) {
                                log.error(e.getMessage(), e);
                            }
                            // The pending mark is cleared even when writing failed, so
                            // findSnapshot then reports the missing file as an error instead of
                            // waiting forever.
                            requestedSnapshots.remove(fileName);
                        }
                    });
                    // Returns at once, before the snapshot exists; the caller polls findSnapshot
                    // with this name.
                    return fileName;
                }
            }
        }
        throw new StreamNotFoundException();
    }

    /**
     * Find one png snapshot of the publishing stream in snapshotAutoDir
     *
     * @param fileName file name of snapshot
     * @return SnapshotData loaded bytes and encoded into {@link org.apache.commons.codec.binary.Base64}, null in case of delay
     * @throws SnapshotCreateException in case of error on snapshot creation
     */
    @Override
    public SnapshotData findSnapshot(String fileName, boolean deleteAfter) throws SnapshotCreateException {
        // The file name is joined onto the snapshot directory, so it must be checked for escaping
        // that directory before any file is read.
        File f = new File(Config.getFullPath(Settings.SNAPSHOT_AUTO_DIR.getValue() + "/" + fileName));
        File snapshotDir = new File(Config.getFullPath(Settings.SNAPSHOT_AUTO_DIR.getValue() + "/"));
        // Names that resolve outside the snapshot directory, such as "../other.png", are rejected
        // with the same exception as a failed snapshot.
        if (!isInsideDirectory(snapshotDir, f)) {
            throw new SnapshotCreateException("Can not create shapshot - " + fileName);
        }
        if (f.exists()) {
            // A file that exists but is still marked pending may be only partly written, so the
            // method returns null and the caller should ask again.
            if (!requestedSnapshots.containsKey(fileName)) {
                byte[] bytes = null;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(f);
                    bytes = IOUtils.toByteArray(fis);
                    return new SnapshotData(org.apache.commons.codec.binary.Base64.encodeBase64String(bytes));
                } catch (Throwable e) {
                    log.error(e.getMessage(), e);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                    // With deleteAfter set the file is deleted in the finally block, so it is
                    // removed whether the read succeeded or not.
                    if (deleteAfter) {
                        f.delete();
                    }
                }
            }
        } else if(!requestedSnapshots.containsKey(fileName)) {
            // A missing file that is not pending means the snapshot failed or was never requested;
            // a missing file that is still pending falls through to null.
            throw new SnapshotCreateException("Can not create shapshot - " + fileName);
        }

        return null;
    }

    @Override
    public List<IRecordInfo> getRecordingSessions() throws StreamNotFoundException {
        Collection<MediaSession> allSessions = MediaSessionRegistry.getInstance().getAllSessions();
        List<IRecordInfo> result = new ArrayList();

        for (MediaSession mediaSession : allSessions) {
            // Only sessions whose recorder is actively recording are listed.
            if (mediaSession.getFileRecorder() != null && mediaSession.getFileRecorder().isRecording()) {
                // The file name and id are copied into locals at this moment, so each returned
                // entry keeps them even if the recorder later moves to another file.
                final String fileName = mediaSession.getFileRecorder().getCurrentFileName();
                final String id = mediaSession.getId();
                result.add(new IRecordInfo() {
                    @Override
                    public String getMediaSessionId() {
                        return id;
                    }

                    @Override
                    public String getFileName() {
                        return fileName;
                    }
                });
            }
        }
        if (result.isEmpty()) {
            throw new StreamNotFoundException();
        }
        return result;
    }

    public List<IMultipleRecordInfo> getMultipleRecordingSessions() throws StreamNotFoundException {
        List<MediaWriter> recorderMediaWriterList =
                MultipleRecorderProcessorsManager.getInstance().getRecordersList();

        List<IMultipleRecordInfo> result = new ArrayList<>();

        for (final MediaWriter mw : recorderMediaWriterList) {
            final String fileName = mw.getPath();
            // Lists.transform returns a lazy view, so session ids are computed from the writer's
            // stream list each time the returned list is read.
            final List<String> sessionIds = Lists.transform(mw.getStreams(), MediaSessionRegistry.SESSION_ID_FUNCTION);
            result.add(new IMultipleRecordInfo() {
                @Override
                public String getFileName() {
                    return fileName;
                }

                @Override
                public List<String> getMediaSessionsId() {
                    return sessionIds;
                }

                @Override
                public String getUri() {
                    // The uri is read from the writer on every call rather than copied when the
                    // entry is built.
                    return mw.getId();
                }
            });
        }

        // No multiple recorders gives StreamNotFoundException, as for ordinary recordings.
        if (result.isEmpty()) {
            throw new StreamNotFoundException();
        }
        return result;
    }

    /**
     * create new transponder to connect some agent to WCS using media client library
     * @param transponder
     * @return
     * @throws UrlConflictException if agent already created
     */
    @Override
    public Transponder createTransponder(TransponderStartup transponder) throws UrlConflictException,
            TransponderNotFoundException, TransponderConflictException, SoundFileNotFoundException {
        // Creation, conflict checks and sound file handling all happen in the registry; the
        // handler is converted to the transport type for the caller.
        return TransponderRegistry.getInstance().createTransponder(transponder).toTransponder();
    }

    /**
     * get transponder by id
     * @param id transponder id
     * @return
     * @throws TransponderNotFoundException if transponder not found
     */
    @Override
    public Transponder getTransponder(String id) throws TransponderNotFoundException {
        // A missing id gives a null handler, which is turned into a null transponder for the check
        // below.
        TransponderHandler handler = TransponderRegistry.getInstance().getTransponder(id);
        Transponder transponder = handler != null ? handler.toTransponder() : null;
        if (transponder != null) {
            return transponder;
        } else {
            throw new TransponderNotFoundException();
        }
    }

    /**
     * get all transponders
     * @return
     * @throws TransponderNotFoundException if transponder not found
     */
    @Override
    public List<Transponder> getTransponders() throws TransponderNotFoundException {
        // Converts every registered handler; an empty registry gives TransponderNotFoundException,
        // which findTransponders also inherits.
        List<Transponder> result = new ArrayList<>();
        Collection<TransponderHandler> transponders =
                TransponderRegistry.getInstance().getTransponderHandlers();
        for (TransponderHandler t : transponders) {
            result.add(t.toTransponder());
        }

        if (result.isEmpty()) {
            throw new TransponderNotFoundException();
        }
        return result;
    }

    /**
     * find transponders by filter
     * @param filter
     * @return
     * @throws TransponderNotFoundException if no transponder matches the filter
     */
    @Override
    public List<Transponder> findTransponders(TransponderFilter filter) throws TransponderNotFoundException {
        List<Transponder> result = new ArrayList<>();
        // Filtering starts from getTransponders, so no transponders and no matching transponders
        // both give the same exception.
        List<Transponder> all = getTransponders();
        for (Transponder t : all) {
            if (t.matchesFilter(filter)) {
                result.add(t);
            }
        }
        if (result.isEmpty()) {
            throw new TransponderNotFoundException();
        }
        return result;
    }

    /**
     * terminate transponder
     * @param id transponder id
     * @throws TransponderNotFoundException
     */
    @Override
    public void terminateTransponder(String id) throws TransponderNotFoundException {
        // The handler is fetched with takeTransponder rather than getTransponder and then stopped
        // with a null argument.
        TransponderHandler transponder = TransponderRegistry.getInstance().takeTransponder(id);
        if (transponder != null) {
            transponder.stop(null);
        } else {
            throw new TransponderNotFoundException();
        }
    }

    /**
     * unmute transponder
     * @param id transponder id
     * @throws TransponderNotFoundException
     */
    @Override
    public void unmute(String id) throws TransponderNotFoundException {
        // Clears the mute flag on the handler; an unknown id throws.
        TransponderHandler transponder = TransponderRegistry.getInstance().getTransponder(id);
        if (transponder != null) {
            transponder.setMuted(false);
        } else {
            throw new TransponderNotFoundException();
        }
    }

    /**
     * mute transponder
     * @param id transponder id
     * @throws TransponderNotFoundException
     */
    @Override
    public void mute(String id) throws TransponderNotFoundException {
        // Sets the mute flag on the handler; an unknown id throws.
        TransponderHandler transponder = TransponderRegistry.getInstance().getTransponder(id);
        if (transponder != null) {
            transponder.setMuted(true);
        } else {
            throw new TransponderNotFoundException();
        }
    }

    private MediaWCSClient getMediaWCSClient(Stream stream) {
        // Returns null both when no client has the stream's session id and when the client is not
        // a MediaWCSClient.
        AbstractWCSClient client = getStreamingClient(stream);
        if (client instanceof MediaWCSClient) {
            return (MediaWCSClient)client;
        }
        return null;
    }

    private AbstractWCSClient getStreamingClient(Stream stream) {
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(stream.getSessionId());
        // instanceof is also false for null, so an unknown session id yields null here without a
        // separate check.
        if (wcsClient instanceof AbstractWCSClient) {
            return (AbstractWCSClient)wcsClient;
        }
        return null;
    }

    @Override
    public List<Stream> findStreams(StreamFilter filter) throws StreamNotFoundException {
        List<Stream> result = new ArrayList<>();
        // getStreams throws when there are no streams, so this search fails the same way whether
        // nothing exists or nothing matches.
        List<Stream> allStreams = getStreams();
        for (Stream stream : allStreams) {
            if (stream.matchesFilter(filter)) {
                result.add(stream);
            }
        }

        if (result.isEmpty()) {
            throw new StreamNotFoundException();
        }
        return result;
    }

    @Override
    public List<Stream> findStreams(List<String> mediaSessionId) throws StreamNotFoundException {
        List<Stream> result = new ArrayList<>();
        List<Stream> all = getStreams();
        for (Stream stream : all) {
            // frequency greater than zero is a membership test: for ids [b, a, a] and streams [a,
            // b, c], the result is [a, b], in getStreams order and without duplicates.
            if (Collections.frequency(mediaSessionId, stream.getMediaSessionId()) > 0) {
                result.add(stream);
            }
        }
        if (result.isEmpty()) {
            throw new StreamNotFoundException();
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<RtspAgentFilter> findRtspAgents(RtspAgentFilter filter) throws RtspAgentNotFoundException {
        // The manager does the filtering; each agent is turned back into a filter object to
        // describe it, and an empty result is logged and thrown.
        List<RtspAgent> agentList = RtspAgentManager.getInstance().findAgents(filter);
        List<RtspAgentFilter> result = new ArrayList<RtspAgentFilter>();
        for (RtspAgent agent : agentList) {
            result.add(agent.toAgentFilter());
        }
        if (result.isEmpty()) {
            log.warn("RtspAgent not found");
            throw new RtspAgentNotFoundException();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<RtspAgentFilter> getRtspAgents() throws RtspAgentNotFoundException {
        List<RtspAgentFilter> result = new ArrayList<RtspAgentFilter>();
        // Same as findRtspAgents but over all agents, with the same exception when there are none.
        Collection<RtspAgent> list = RtspAgentManager.getInstance().getAgents();
        for (RtspAgent agent : list) {
            result.add(agent.toAgentFilter());
        }
        if (result.isEmpty()) {
            log.warn("RtspAgent not found");
            throw new RtspAgentNotFoundException();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdownRtspAgent(String uri) throws RtspAgentNotFoundException {
        // Only the first agent found for the uri is shut down; any others with the same uri keep
        // running.
        RtspAgent agent = RtspAgentManager.getInstance().findFirstByUri(uri);
        if (agent == null) {
            throw new RtspAgentNotFoundException("RtspAgent not found by uri: " + uri);
        }
        agent.shutdown();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startupRtspAgent(String uri, String localStreamName) throws RtspAgentAlreadyExistsException, RtspAgentStartupException, StreamConflictException {
        // A local stream name already in use is rejected before anything else, but only when a
        // name is given.
        if (!Strings.isNullOrEmpty(localStreamName) &&
                MediaSessionRegistry.getInstance().findByStreamName(localStreamName) != null) {
            throw new StreamConflictException("Stream name " + localStreamName + " is already used");
        }
        AgentCallbacks callbacks = new AgentCallbacks() {
            @Override
            public void onReadyToPlay(Agent agent, String streamName) {
                // Playback starts as soon as the agent reports it is ready; the other callbacks
                // only log.
                agent.play();
            }

            @Override
            public void onNotFound(String streamName) {
                log.info("Not found stream name" + streamName);
            }

            @Override
            public void onConnectionFailed() {
                log.info("Connection failed stream name - " + uri);
            }

            @Override
            public void onPlayFailed(String cause) {
                log.info("Play failed cause - " + cause);
            }

            @Override
            public void onShutdown() {

            }
        };
        RtspAgentFilter filter = new RtspAgentFilter();
        filter.setUri(uri);
        filter.setLocalStreamName(localStreamName);
        // The duplicate check uses the uri together with the local name exactly as passed in,
        // before a null name is replaced below.
        if (!RtspAgentManager.getInstance().findAgents(filter).isEmpty()) {
            log.warn("RtspAgent " + uri + " already exists!");
            throw new RtspAgentAlreadyExistsException("RtspAgent " + uri + " already exists");
        }
        // Without a local name, the uri itself becomes the local stream name.
        if (localStreamName == null) {
            localStreamName = uri;
        }
        try {
            // AgentFilter receives the local name and the uri twice; any startup failure is
            // reported as RtspAgentStartupException carrying only the original message.
            AgentFactory.playStream(new AgentFilter(localStreamName, uri, uri), callbacks);
        } catch (Exception e) {
            throw new RtspAgentStartupException(e.getMessage());
        }
    }

    public void injectStream(IInjectorFilter filter)
            throws StreamNotFoundException, StreamConflictException {
        MediaSession localSession =
                MediaSessionRegistry.getInstance().findByStreamName(filter.getLocalStreamName());
        MediaSession remoteSession =
                MediaSessionRegistry.getInstance().findByStreamName(filter.getRemoteStreamName());
        // Both the local stream and the stream to inject must exist on this node.
        if (localSession == null) {
            throw new StreamNotFoundException("localStream not found");
        }
        if (remoteSession == null) {
            throw new StreamNotFoundException("remoteStream not found");
        }

        // All checks run against the local session's priority media client, which is also the one
        // switched at the end.
        MediaClient localMediaClient = localSession.getPriorityMediaClient();
        if (!localMediaClient.isStreamInjectSupported()) {
            throw new IllegalArgumentsException("Composite stream injections not supported yet");
        }
        if (localMediaClient.isInjected()) {
            throw new StreamConflictException("Stream is already being injected");
        }
        // && binds tighter than ||, so injection is refused when either session has video whose
        // current codec is named FLV.
        boolean injectFlv =
                localSession.hasVideo() && localSession.getVideoSession().getCurrentCodec().getName().equals("FLV") ||
                        remoteSession.hasVideo() && remoteSession.getVideoSession().getCurrentCodec().getName().equals("FLV") ;
        if (injectFlv) {
            throw new IllegalArgumentsException("FLV injections not supported");
        }

        // Codecs are compared only for kinds of media that both sessions carry; an audio-only
        // stream injected into an audio and video stream passes this check.
        if ((localSession.hasAudio() && remoteSession.hasAudio()) &&
                !(localSession.getAudioSession().getCurrentCodec()
                        .equals(remoteSession.getAudioSession().getCurrentCodec()))) {
            throw new IllegalArgumentsException("Streams have different audio codecs");
        }

        if ((localSession.hasVideo() && remoteSession.hasVideo()) &&
                !(localSession.getVideoSession().getCurrentCodec()
                        .equals(remoteSession.getVideoSession().getCurrentCodec()))) {
            throw new IllegalArgumentsException("Streams have different video codecs");
        }

        // Rejects a local video-only stream receiving an audio-only source; the next check rejects
        // the reverse case.
        if (localSession.hasVideo() && !localSession.hasAudio() &&
                !remoteSession.hasVideo() && remoteSession.hasAudio()) {
            throw new IllegalArgumentsException("Audio-only injection to video-only stream is not supported yet");
        }

        if (!localSession.hasVideo() && localSession.hasAudio()&&
                remoteSession.hasVideo() && !remoteSession.hasAudio()) {
            throw new IllegalArgumentsException("Video-only injection to audio-only stream is not supported yet");
        }

        // The local and remote names are queued first and the injector is switched last, so any
        // check that fails above leaves the stream unchanged.
        InjectorRequestBuffer.getInstance().addRequest(filter.getLocalStreamName(), filter.getRemoteStreamName());
        localMediaClient.switchFrameInjector();
    }

    public void stopInjectingStream(IInjectorFilter filter)
            throws StreamNotFoundException, StreamConflictException {
        MediaSession localSession =
                MediaSessionRegistry.getInstance().findByStreamName(filter.getLocalStreamName());
        if (localSession == null) {
            throw new StreamNotFoundException("localStreamName not found");
        }
        MediaClient localMediaClient = localSession.getPriorityMediaClient();
        // Uses the same priority client as injectStream, so a stream that could not be injected
        // cannot be reported as injected here.
        if(!localMediaClient.isStreamInjectSupported()){
            throw new IllegalArgumentsException("Stream injections is not supported yet for this type of stream");
        }

        // Only an injected stream can be switched back; the same switch method that started the
        // injection reverts it.
        if (!localMediaClient.isInjected()) {
            throw new IllegalArgumentsException("Stream is already in original state");
        }
        localMediaClient.switchFrameInjector();
    }

    public List<IInjectorFilter> findAllInjectedStreams() {
        Collection<MediaSession> allSessions = MediaSessionRegistry.getInstance().getAllSessions();
        List<IInjectorFilter> result = new ArrayList<>();

        // Every session is inspected; unlike most list methods here, no injections gives an empty
        // list.
        for (MediaSession session : allSessions) {
            MediaClient mediaClient = session.getPriorityMediaClient();

            if (mediaClient.isInjected()) {
                IInjectorFilter filter = new InjectorFilter();
                filter.setLocalStreamName(session.getStream().getName());
                filter.setRemoteStreamName(mediaClient.getInjectableName());
                result.add(filter);
            }
        }

        return result;
    }

    @Override
    public void pullStream(AgentFilter filter) throws Exception {

        // A local stream name already in use and an already registered agent are both rejected
        // before any agent is created.
        if (MediaSessionRegistry.getInstance().findByStreamName(filter.getLocalStreamName()) != null) {
            throw new StreamConflictException("localStreamName '" + filter.getLocalStreamName() + "' already exists");
        }

        if (AgentFactory.isRegistered(filter)) {
            throw new UrlConflictException("Agent already exists");
        }

        AgentCallbacks callbacks = new AgentCallbacks() {
            @Override
            public void onReadyToPlay(Agent agent, String streamName) {
                // The pulled stream starts playing as soon as the agent is ready; the remaining
                // callbacks only log.
                agent.play();
            }

            @Override
            public void onNotFound(String streamName) {
                log.info("Not found stream name" + streamName);
            }

            @Override
            public void onConnectionFailed() {
                log.info("Connection failed uri - " + filter.getUri());
            }

            @Override
            public void onPlayFailed(String cause) {
                log.info("Play failed cause - " + cause);
            }

            @Override
            public void onShutdown() {

            }
        };

        // Failures from the factory reach the caller unchanged, because this method declares
        // Exception.
        AgentFactory.playStream(filter, callbacks);
    }

    @Override
    public void stopPullAgent(AgentFilter filter) throws AgentNotFoundException {
        // Five agent managers are searched in turn; in each, only the first matching agent is shut
        // down, so one filter can stop up to five agents, one per kind.
        boolean agentFound = false;
        List<WsAgent> wsAgentList = WsAgentManager.getInstance().findAgents(filter);
        if (wsAgentList.size() > 0) {
            agentFound = true;
            WsAgent agent = wsAgentList.get(0);
            agent.shutdown();
        }
        List<RtmpAgent> rtmpAgentList = RtmpAgentManager.getInstance().findAgents(filter);
        if (rtmpAgentList.size() > 0) {
            agentFound = true;
            RtmpAgent agent = rtmpAgentList.get(0);
            agent.shutdown();
        }

        List<MixerAgent> mixerAgentList = AgentRegistry.getInstance().findAgents(filter);
        if (mixerAgentList.size() > 0) {
            agentFound = true;
            MixerAgent agent = mixerAgentList.get(0);
            agent.shutdown();
        }

        List<TranscoderAgent> transcoderAgentList = TranscoderAgentManager.getInstance().findAgents(filter);
        if (transcoderAgentList.size() > 0) {
            agentFound = true;
            TranscoderAgent agent = transcoderAgentList.get(0);
            agent.shutdown();
        }

        List<VodAgent> vodAgentList = VodAgentManager.getInstance().findAgents(filter);
        if (vodAgentList.size() > 0) {
            agentFound = true;
            VodAgent agent = vodAgentList.get(0);
            agent.shutdown();
        }

        // The exception is thrown only when no manager had a match.
        if (!agentFound) {
            throw new AgentNotFoundException("Agent not found " + filter);
        }
    }

    public List<AgentFilter> findTranscoderAgents(AgentFilter filter) throws AgentNotFoundException {
        // The manager filters; each matching agent is turned back into a filter, and no match
        // throws AgentNotFoundException after a warning.
        List<TranscoderAgent> agentList = TranscoderAgentManager.getInstance().findAgents(filter);
        List<AgentFilter> result = new ArrayList<>();
        for (TranscoderAgent agent : agentList) {
            result.add(agent.buildFilter());
        }
        if (result.isEmpty()) {
            log.warn("TranscoderAgent not found");
            throw new AgentNotFoundException();
        }
        return result;
    }

    public List<AgentFilter> findVODAgents(AgentFilter filter) throws AgentNotFoundException {
        // Same pattern as findTranscoderAgents, over VOD agents.
        List<VodAgent> agentList = VodAgentManager.getInstance().findAgents(filter);
        List<AgentFilter> result = new ArrayList<AgentFilter>();
        for (VodAgent agent : agentList) {
            result.add(agent.toFilter());
        }
        if (result.isEmpty()) {
            log.warn("VODAgent not found");
            throw new AgentNotFoundException();
        }
        return result;
    }

    @Override
    public void pushStream(AgentFilter filter) throws UrlConflictException, PullAgentStartupException, StreamConflictException {
        // An agent already registered for this filter is rejected as a URL conflict before the
        // callbacks are built.
        if (AgentFactory.isRegistered(filter)) {
            throw new UrlConflictException("Agent already exists");
        }

        AgentCallbacks callbacks = new AgentCallbacks() {
            @Override
            public void onReadyToPlay(Agent agent, String streamName) {
                agent.play();
            }

            @Override
            public void onNotFound(String streamName) {
                log.info("Not found stream name" + streamName);
            }

            @Override
            public void onConnectionFailed() {
                log.info("Connection failed uri - " + filter.getUri());
            }

            @Override
            public void onPlayFailed(String cause) {
                log.info("Play failed cause - " + cause);
            }

            @Override
            public void onShutdown() {

            }
        };

        if (AgentFactory.isRegistered(filter)) {
            throw new PullAgentStartupException("Agent already exist");
        }
        try {
            // publishStream sends the local stream outward; any failure is reported as
            // PullAgentStartupException with only the original message.
            AgentFactory.publishStream(filter, callbacks);
        } catch (Exception e) {
            throw new PullAgentStartupException(e.getMessage());
        }
    }

    @Override
    public List<AgentFilter> getPullAgents(PullAgentType type) throws AgentNotFoundException {
        List<AgentFilter> result = new ArrayList<AgentFilter>();
        // Each agent kind has its own conversion method to a filter; a type without a case here
        // leaves the result empty, which then throws.
        switch (type) {
            case WS:
                List<WsAgent> list = WsAgentManager.getInstance().getAgents();
                for (WsAgent agent : list) {
                    result.add(agent.toAgentFilter());
                }
                break;
            case RTMP:
                List<RtmpAgent> rtmpAgents = RtmpAgentManager.getInstance().getAgents();
                for (RtmpAgent agent : rtmpAgents) {
                    result.add(agent.createFilter());
                }
                break;
            case MIXER:
                List<MixerAgent> mixers = AgentRegistry.getInstance().getAgents();
                for (MixerAgent agent : mixers) {
                    result.add(agent.toFilter());
                }
                break;
            case TRANSCODER:
                List<TranscoderAgent> transcoders = TranscoderAgentManager.getInstance().getAgents();
                for (TranscoderAgent agent : transcoders) {
                    result.add(agent.buildFilter());
                }
                break;
            case VOD:
                List<VodAgent> vodAgents = VodAgentManager.getInstance().getAgents();
                for (VodAgent agent : vodAgents) {
                    result.add(agent.toFilter());
                }
                break;
        }
        if (result.isEmpty()) {
            throw new AgentNotFoundException("NOT FOUND");
        }
        return result;
    }

    @Override
    public void addStreamToMixer(AgentFilter filter)
            throws AgentNotFoundException, StreamNotFoundException, MixerConflictException {
       // Only the first mixer matching the filter is used.
       List<MixerAgent> mixerAgentList = AgentRegistry.getInstance().findAgents(filter);
        if (!mixerAgentList.isEmpty()) {
            MixerAgent mixerAgent = mixerAgentList.get(0);
            // A stream already in that mixer is rejected with MixerConflictException rather than
            // added twice.
            if (mixerAgent.hasStream(filter.getRemoteStreamName())) {
                throw new MixerConflictException(filter.getRemoteStreamName() + " already added to mixer");
            } else {
                log.info("Adding stream to mixer");
                // The filter must be a MixerConstraintsAgentFilter, because audio level and video
                // mute are read from it through this cast.
                MixerConstraintsAgentFilter mixerConstraintsFilter = (MixerConstraintsAgentFilter) filter;
                mixerAgent.addStreamWithConstraints(filter.getRemoteStreamName(), filter.isHasAudio(),
                        filter.isHasVideo(), mixerConstraintsFilter.getAudioLevel(), mixerConstraintsFilter.getVideoMuted());
            }
        } else {
            throw new AgentNotFoundException("Mixer not found");
        }
    }

    @Override
    public void setMixerStreamConstraints(MixerConstraintsAgentFilter filter)
            throws AgentNotFoundException, StreamNotFoundException {

        List<MixerAgent> mixerAgentList = AgentRegistry.getInstance().findAgents(filter);

        if (!mixerAgentList.isEmpty()) {
            MixerAgent mixerAgent = mixerAgentList.get(0);
            // The first matching mixer gets the constraints; no mixer gives
            // AgentNotFoundException.
            setStreamConstraintsToMixer(filter, mixerAgent);
        } else {
            throw new AgentNotFoundException("Mixer not found");
        }
    }

    private static void setStreamConstraintsToMixer(MixerConstraintsAgentFilter filter, MixerAgent mixer) throws StreamNotFoundException {
        // A stream pattern takes precedence over a streams query; when neither is set, nothing
        // changes and no error is raised.
        if (filter.getStreamPattern() != null) {
            mixer.setStreamConstraintsByPattern(filter.getStreamPattern(), filter.getAudioLevel(), filter.getVideoMuted());
        } else if (filter.getStreamsQuery() != null) {
            mixer.setStreamConstraints(filter.getStreamsQuery(), filter.getAudioLevel(), filter.getVideoMuted());
        }
    }

    @Override
    public void removeStreamFromMixer(AgentFilter filter) throws StreamNotFoundException, AgentNotFoundException {
        List<MixerAgent> mixerAgentList = AgentRegistry.getInstance().findAgents(filter);
        if (!mixerAgentList.isEmpty()) {
            log.info("Removing stream from mixer");
            MixerAgent mixerAgent = mixerAgentList.get(0);
            // Removes the stream from the first matching mixer; stream errors from the mixer pass
            // through to the caller.
            mixerAgent.removeStream(filter.getRemoteStreamName());
        } else {
            throw new AgentNotFoundException("Mixer not found");
        }
    }

    /**
     * The CDN methods from here through getCDNNodeState forward to the CdnService singleton;
     * addCDNAclEntries is the only one that adds a check of its own.
     */
    @Override
    public List<ICDNNodeInfo> getCDNNodes() {
        return CdnService.getInstance().getNodes();
    }

    @Override
    public void removeCDNNode(String nodeId) throws NodeNotFoundException {
        CdnService.getInstance().removeNode(nodeId);
    }

    @Override
    public void resetInboundConnection(String nodeId) throws NodeNotFoundException {
        CdnService.getInstance().resetInboundConnection(nodeId);
    }

    @Override
    public void resetOutboundConnection(String nodeId) throws NodeNotFoundException {
        CdnService.getInstance().resetOutboundConnection(nodeId);
    }

    @Override
    public Map<String, String> getCDNRoutes() {
        return CdnService.getInstance().getRoutes();
    }

    @Override
    public Map<String, String> getCDNRedundantTranscodings() {
        return CdnService.getInstance().getRedundantTranscodings();
    }

    @Override
    public Map<String, List<String>> getCDNStreamRoutes(String streamName) {
        return CdnService.getInstance().getStreamRoutes(streamName);
    }

    @Override
    public boolean addCDNAclEntries(String streamName, Set<String> entries) throws StreamNotFoundException {
        // ACL entries can be added only for a stream registered on this node, while removal and
        // lookup below have no such requirement.
        MediaSession session = MediaSessionRegistry.getInstance().findByStreamName(streamName);
        if (session == null) {
            throw new StreamNotFoundException("Stream not found");
        }
        return CdnService.getInstance().addAclEntries(streamName, entries);
    }

    @Override
    public boolean removeCDNAclEntries(String streamName, Set<String> entries) {
        return CdnService.getInstance().removeAclEntries(streamName, entries);
    }

    @Override
    public boolean removeCDNAcl(String streamName) {
        return CdnService.getInstance().removeAcl(streamName);
    }

    @Override
    public Set<String> getAclEntries(String streamName) {
        return CdnService.getInstance().getAclEntries(streamName);
    }

    @Override
    public Map<String, IStreamProfile> getCDNProfiles() {
        return CdnService.getInstance().getProfiles2();
    }

    @Override
    public void addCDNProfile(String profileName, IStreamProfile profile) throws ProfileAlreadyExistException {
        CdnService.getInstance().addProfile(profileName, profile);
    }

    @Override
    public void removeCDNProfile(String profileName) throws ProfileDoesNotExistException, ProfileInUseException {
        CdnService.getInstance().removeProfile(profileName);
    }

    @Override
    public void modifyCDNProfile(String profileName, IStreamProfile profile)
            throws ProfileDoesNotExistException, ProfileInUseException {
        CdnService.getInstance().modifyProfile(profileName, profile);
    }

    @Override
    public void enforceCDNNodeState(CDNNodeState state) {
        CdnService.getInstance().setNodeState(state);
    }

    @Override
    public CDNNodeState getCDNNodeState() {
        return CdnService.getInstance().getCurrentNodeState();
    }

    @Override
    public Map<String, List<StreamQualityInfo>> getCDNQualityInfo(String streamName, String host)
            throws AgentNotFoundException, URISyntaxException {
        Map<String, List<StreamQualityInfo>> res = new HashMap<>();
        // Only WS pull agents are considered; getPullAgents throws AgentNotFoundException when
        // there are none, before any filtering.
        List<AgentFilter> agentList = getPullAgents(PullAgentType.WS);
        for (AgentFilter filter : agentList) {
            MediaSession session = MediaSessionRegistry.getInstance().findById(filter.getLocalMediaSessionId());
            // The uri is parsed before the filters run, so an unparsable agent uri aborts the
            // whole request with URISyntaxException.
            String agentHost = new URI(filter.getUri()).getHost();
            // A null host or stream name means no filter on that field; agents are then grouped by
            // host, so agents on hosts a, a and b with host set to "a" give {a: [two entries]}.
            if (host != null && !host.equals(agentHost)) continue;
            if (streamName != null && !streamName.equals(filter.getLocalStreamName())) continue;
            if (session == null) continue;
            // Creates the list for a host on first use so each host's entries accumulate in one
            // list.
            if (res.get(agentHost) == null) {
                res.put(agentHost, new ArrayList<>());
            }
            // An agent whose local media session is no longer registered was skipped above.
            res.get(agentHost).add(session.getStreamQualityInfo());
        }
        // An empty map after filtering is reported the same way as having no agents.
        if (res.size() == 0) {
            throw new AgentNotFoundException();
        }
        return res;
    }

    @Override
    public void enableLogging(String sessionId, String level) throws ClientNotFoundException {
        final List<WCSClient> wcsClients = WCSClients.getInstance().list();
        WCSClient wcsClient = null;
        for (WCSClient c : wcsClients) {
            // Matches on the connection's session id by scanning all clients; the first match
            // wins.
            if (c.getConnection().getSessionId().equals(sessionId)) {
                wcsClient = c;
                break;
            }
        }
        if(null == wcsClient) {
            throw new ClientNotFoundException("Client not found by sessionId " + sessionId);
        }
        // The single-argument toLevel falls back to DEBUG for an unknown name, unlike
        // setLogLevelForConnection, which ignores unknown names.
        wcsClient.setLoggerLevel(Level.toLevel(level.toUpperCase()));
    }

    @Override
    public void disableLogging(String sessionId) throws ClientNotFoundException {
        final List<WCSClient> wcsClients = WCSClients.getInstance().list();
        WCSClient wcsClient = null;
        for (WCSClient c : wcsClients) {
            // Uses the same client search as enableLogging.
            if (c.getConnection().getSessionId().equals(sessionId)) {
                wcsClient = c;
                break;
            }
        }
        if (null == wcsClient) {
            throw new ClientNotFoundException("Client not found by sessionId " + sessionId);
        }
        // Turns off the client's logging by setting its level to OFF.
        wcsClient.setLoggerLevel(Level.toLevel("OFF"));
    }

    @Override
    public Set<ISettingModel> getNodeSettings() {
        // The TreeSet sorts by name and, since it uses the comparator for equality, keeps only one
        // model per name.
        Set<ISettingModel> ret = new TreeSet<>(Comparator.comparing(ISettingModel::getName));
        for (Setting setting : Settings.getSettings()) {
            ret.add(setting.toModel());
        }
        // Copying into a LinkedHashSet keeps the sorted order but drops the name comparator from
        // the returned set.
        return new LinkedHashSet<>(ret);
    }

    @Override
    public ISettingModel getNodeSetting(String name) {
        Setting setting = Settings.getSetting(name);
        // An unknown name gives null rather than an exception.
        return setting != null ? setting.toModel() : null;
    }

    @Override
    public boolean updateNodeSetting(ISettingModel update) throws IOException {
        Setting setting = Settings.getSetting(update.getName());
        if (setting != null) {
            // The value is set with false as its second argument; only when the setting accepts
            // the value are all settings written out, so a rejected value leaves the stored file
            // as it was.
            boolean result = setting.setValue(update.getNewValue(), false);
            if (result) {
                //store current settings
                saveNodeSettings();
            }
            return result;
        }
        return false;
    }

    @Override
    public Collection<ISettingModel> saveNodeSettings() throws IOException {
        // Saves every setting and returns the saved ones as models.
        return SettingsLoader.saveSettings().stream().map(Setting::toModel).collect(Collectors.toList());
    }

    @Override
    public boolean reloadNodeSettings() {
        // Settings are reset before reloading.
        Settings.resetSettings();
        return SettingsLoader.reloadSettings(false);
    }

    @Override
    public void activate(String activationCode) throws ActivationException {
        log.debug("activate");
        // License operations go through the static license manager on Server.
        Server.licenseManager.activate(activationCode);
    }

    @Override
    public void deactivate() throws DeactivationException {
        log.debug("deactivate");
        Server.licenseManager.deactivate();
    }

    @Override
    public ILicenseDetails licenseDetails() {
        log.debug("licenseDetails");
        return licenseDetails(Server.licenseManager.getActivationData());
    }

    @Override
    public boolean checkLicense() throws LicenseCheckException {
        log.debug("licenseExists");
        // A node without an activated license fails at once with NoValidLicenseFound; otherwise
        // check() must also pass, and true is returned only then.
        if (!Server.licenseManager.isLicenseActivated()) {
            throw new NoValidLicenseFound();
        }
        Server.licenseManager.check();
        return true;
    }

    private ILicenseDetails licenseDetails(ActivationData data) {
        log.debug("licenseDetails " + data);
        // Copies the expiration date, license type and license number from the activation data
        // into the transport object.
        LicenseDetails details = new LicenseDetails();
        details.setExpirationDate(data.getExpirationDate());
        details.setLicenseType(data.getLicenseType());
        details.setLicenseNumber(data.getLicenseNumber());
        return details;
    }

    @Override
    public boolean isLicenseActivated() {
        ILicenseManager licenseManager = Server.licenseManager;
        // A missing license manager counts as activated.
        return (licenseManager == null || licenseManager.isLicenseActivated());
    }

    @Override
    public String printPublishSessions() {
        // Returns the registry's listing exactly as printSessions formats it.
        return MediaSessionRegistry.getInstance().printSessions();
    }

    @Override
    public String printSubscribeSessions() {
        // Calls the same registry method as printPublishSessions.
        return MediaSessionRegistry.getInstance().printSessions();
    }

    @Override
    public String getClientIdForMediaSession(String mediaSessionId) throws SessionNotFoundException {
        // Resolves in three steps, media session, then media client, then WCS client, and reports
        // the first missing link with its own exception.
        MediaSession session = findMediaSession(mediaSessionId);
        if (session == null) {
            throw new SessionNotFoundException();
        }
        MediaClient mediaClient = session.getMediaClient();
        if (mediaClient == null) {
            throw new ClientNotFoundException("Failed to find media client");
        }
        WCSClient wcsClient = mediaClient.getWCSClient();
        if (wcsClient == null) {
            throw new ClientNotFoundException("Failed to find WCS client");
        }
        // The result is the connection session id of the client that owns the media session.
        return wcsClient.getConnection().getSessionId();
    }

    @Override
    public void removePublishSession(String mediaSessionId) {
        // Removes the session from the registry by id.
        MediaSessionRegistry.getInstance().remove(mediaSessionId);
    }

    @Override
    public void removeSubscribeSession(String mediaSessionId) {
        // Removes by id through the same registry call as removePublishSession.
        MediaSessionRegistry.getInstance().remove(mediaSessionId);
    }

    @Override
    public void stopMediaSession(String mediaSessionId) throws SessionNotFoundException {
        MediaSession session = findMediaSession(mediaSessionId);
        if (session == null) {
            throw new SessionNotFoundException();
        }
        // Stops the session itself; an unknown id gives SessionNotFoundException.
        session.stop();
    }

    @Override
    public void shrinkBufferProviderPools() {
        // Forwards to the native decoder's pool shrinking.
        FFDecoderNative.shrinkBufferProviderPools();
    }

    @Override
    public void connectionDebugAdd(String sessionId) {
        // The connection debug methods forward to the ConnectionDebugger singleton.
        ConnectionDebugger.getInstance().add(sessionId);
    }

    @Override
    public boolean connectionDebugRemove(String sessionId) {
        return ConnectionDebugger.getInstance().remove(sessionId);
    }

    @Override
    public void connectionDebugCleanup() {
        ConnectionDebugger.getInstance().clear();
    }

    @Override
    public List<String> getConnectionDebugList() {
        return ConnectionDebugger.getInstance().list();
    }

    @Override
    public Map<String, Map<String, String>> getHLSProviders() {
        List<HLSStreamProvider> providers = HLSStreamManager.getInstance().getProviders();
        // Builds one entry per provider, keyed by the provider's stream id, with all values as
        // strings.
        Map<String, Map<String, String>> result = new HashMap<>();
        for (HLSStreamProvider p : providers) {
            Map<String, String> data = new HashMap<>();
            data.put("state", p.getState().toString());
            data.put("streamStatus", p.getStream().getStatus().toString());
            // Handler and writer fields are null when the provider has none, so callers must allow
            // null values.
            data.put("handler", p.getHandler() != null ? p.getHandler().toString() : null);
            data.put("writer", p.getWriter() != null ? p.getWriter().getName() : null);
            data.put("writerStarted", p.getWriter() != null ? String.valueOf(p.getWriter().isStarted()) : null);
            data.put("waitingSize", String.valueOf(p.getWaitingSize()));
            result.put(p.getStreamId(), data);
        }
        return result;
    }

    @Override
    public void restartFREPNetwork() {
        // The FREP methods forward to the ConnectionTracker singleton.
        ConnectionTracker.getInstance().restartNetwork();
    }

    @Override
    public String getFREPNetworkState() {
        return ConnectionTracker.getInstance().getNetworkState();
    }

    @Override
    public List<String> getFREPSessions() {
        return ConnectionTracker.getInstance().getSessions();
    }

    @Override
    public boolean disconnectFREPSession(String sessionId) {
        return ConnectionTracker.getInstance().disconnectSession(sessionId);
    }

    @Override
    public void startVideoDumper(String mediaSessionId) throws StreamNotFoundException {
        MediaSession session = MediaSessionRegistry.getInstance().findById(mediaSessionId);
        // Requires a session in publishing status; one that passes this check but is not marked
        // published is ignored without error.
        if (session == null || !session.getStream().isPublishingStatus()) {
            throw new StreamNotFoundException("Publish stream not found, id " + mediaSessionId);
        }
        if (session.getStream().isPublished()) {
            session.getMediaClient().startVideoDumper();
        }
    }

    @Override
    public void stopVideoDumper(String mediaSessionId) throws StreamNotFoundException {
        MediaSession session = MediaSessionRegistry.getInstance().findById(mediaSessionId);
        if (session == null) {
            throw new StreamNotFoundException("Stream not found");
        } else {
            // Stopping needs only an existing session; no publishing check is made.
            session.getMediaClient().stopVideoDumper();
        }
    }

    @Override
    public RoomApi getRoom(String roomId) {
        // Returns whatever the room manager holds for the id.
        return RoomManager.getInstance().getRoom(roomId);
    }

    private MediaSession findMediaSession(String mediaSessionId) {
        MediaSessionRegistry registry = MediaSessionRegistry.getInstance();
        // Id lookup shared by getClientIdForMediaSession and stopMediaSession.
        return registry.findById(mediaSessionId);
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links, so a name that walks out of the
            // directory is seen at its real location.
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                // The trailing separator stops a sibling with a shared prefix from passing: for a
                // base of /data/snap, /data/snapshots/x.png would otherwise match.
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so findSnapshot rejects it.
            return false;
        }
    }

    private boolean validateSipLogin(String login) {
        // Rejects any login containing whitespace or one of the URI reserved characters : / ? # [
        // ] @ ! $ & ' ( ) * + , ; = ; for example "user1" passes and "user1@host" fails.
        return !login.matches(".*[:/?#\\[\\]@!$&'()*+,;=\\s].*");
    }
}
