/*
 * Exposes the node's management API by handing each call to process-wide singletons: the
 * load-balancer manager, the client registry, SessionManager, TransponderManager, the agent
 * registries, CdnService, the settings store, the license manager, and the FREP and HLS managers.
 * Most list and find methods build a fresh list from a registry and throw a not-found exception
 * when it comes out empty, so an empty result never reaches the caller. Two pieces of state live
 * here. requestedSnapshots links takeSnapshot to later findSnapshot polls, and
 * activeStreamTerminations, guarded by lock, stops terminateStream from starting a second
 * terminator for a stream that is already terminating. SIP calls are found by scanning every
 * connected client's softphone.
 */
package com.norvanix.rest.server;

import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.cdn.exception.NodeNotFoundException;
import com.norvanix.cdn.exception.ProfileAlreadyExistException;
import com.norvanix.cdn.exception.ProfileDoesNotExistException;
import com.norvanix.cdn.exception.ProfileInUseException;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.frep.FrepService;
import com.norvanix.media.distributor3.SnapshotListener;
import com.norvanix.media.ice.stats.StreamInfo;
import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.IRecordInfo;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionImpl;
import com.norvanix.media.output.ffmpeg.IMultipleRecordInfo;
import com.norvanix.media.output.ffmpeg.MultipleRecorderProcessorsManager;
import com.norvanix.media.mp4.MediaWriter;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.session.SessionType;
import com.norvanix.media.transcoder.ffmpeg.FFDecoderNative;
import com.norvanix.media.transponder.MediaTransponder;
import com.norvanix.media.transponder.TransponderManager;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.routing.RouteManager;
import com.norvanix.sfu.room.Room;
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
import com.norvanix.server.NodeStatusContext;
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
import com.norvanix.server.hls.HLSStreamManager;
import com.norvanix.server.hls.HLSStreamProvider;
import com.norvanix.server.license.activation.ActivationData;
import com.norvanix.server.license.manager.ILicenseManager;
import com.norvanix.server.license.manager.exception.NoValidLicenseFound;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.agent.CallEventListener;
import com.norvanix.server.remote.agent.CallRole;
import com.norvanix.server.remote.agent.WebRtcAgentRegistry;
import com.norvanix.server.remote.agent.WebRtcCallAgent;
import com.norvanix.server.remote.mixer.MixerAgent;
import com.norvanix.server.remote.mixer.WebRtcAgentManager;
import com.norvanix.server.remote.rtmp.RtmpAgentRegistry;
import com.norvanix.server.remote.rtmp.RtmpPullAgent;
import com.norvanix.server.remote.rtsp.RtspAgent;
import com.norvanix.server.remote.rtsp.RtspAgentRegistry;
import com.norvanix.server.remote.transcoder.TranscoderAgent;
import com.norvanix.server.remote.transcoder.TranscoderAgentRegistry;
import com.norvanix.server.remote.vod.VodAgent;
import com.norvanix.server.remote.vod.VodAgentManager;
import com.norvanix.server.remote.webrtc.WebRTCAgent;
import com.norvanix.server.remote.webrtc.WebRTCAgentStorage;
import com.norvanix.server.rest.RestClient;
import com.norvanix.server.rest.RestClientKeepAlive;
import com.norvanix.server.rtmfp.loadbalancing.NodeRequestHandler;
import com.norvanix.server.session.SessionDebugService;
import com.norvanix.server.session.SessionTerminationListener;
import com.norvanix.server.session.SessionTerminator;
import com.norvanix.sip.call.SipCall;
import com.norvanix.util.AmfConverter;
import com.google.common.base.Strings;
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

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeApi implements INodeApi {
    private static final Logger log = LoggerFactory.getLogger(NodeApi.class);
    /**
     * Monitor for activeStreamTerminations. It is taken both in terminateStream and inside the
     * terminator callbacks, which may run after terminateStream has returned.
     */
    private final Object lock = new Object();
    /**
     * Pending snapshots, keyed by the generated PNG file name. An entry lives from the request
     * until the listener's fail or fulfill removes it, and findSnapshot reads its presence as
     * "still in progress". A ConcurrentHashMap is used because the listener callbacks and the REST
     * readers touch it independently.
     */
    private final Map<String, Stream> requestedSnapshots = new ConcurrentHashMap<String, Stream>();
    /**
     * Keep-alive REST client singleton. createCall and the deprecated call hand validated call
     * requests to it.
     */
    private RestClientKeepAlive restCalls;
    /**
     * Streams whose SessionTerminator has been started but has not yet reported success or
     * failure. It is a plain ArrayList, so every read and write goes through lock.
     */
    private List<Stream> activeStreamTerminations = new ArrayList<Stream>();

    public NodeApi() {
        // Fetched once at construction, so every later call on this instance uses the same
        // RestClientKeepAlive.
        restCalls = RestClientKeepAlive.getInstance();
    }

    @Override
    public List<LBNode> getNodes() {
        // This and the following load-balancing methods pass straight through to the manager held
        // by the NodeRequestHandler singleton. Nothing is validated, copied or caught here.
        return NodeRequestHandler.getInstance().getManager().getNodes();
    }

    @Override
    public void addNode(LBNode node) {
        NodeRequestHandler.getInstance().getManager().addNode(node);
    }

    @Override
    public void updateNode(LBNode node) {
        NodeRequestHandler.getInstance().getManager().updateNode(node);
    }

    @Override
    public void removeNode(String id) {
        NodeRequestHandler.getInstance().getManager().removeNode(id);
    }

    @Override
    public void saveNodes() throws Exception {
        NodeRequestHandler.getInstance().getManager().save();
    }

    @Override
    public Boolean startLoadBalancing() {
        return NodeRequestHandler.getInstance().getManager().start();
    }

    @Override
    public Boolean stopLoadBalancing() {
        return NodeRequestHandler.getInstance().getManager().stop();
    }

    @Override
    public Map<String, String> getLoadBalancingStatus() {
        return NodeRequestHandler.getInstance().getManager().getStatistics();
    }

    @Override
    public Boolean isAlive() {
        // Liveness probe. Any reply at all means the node answered the remote call, so the method
        // has nothing to check.
        return true;
    }

    @Override
    public INodeStatus getServerStatus() {
        // The status is refreshed first so the returned object is current. Its connection, stream
        // and call counts are then overwritten with live values.
        NodeStatusContext.getInstance().refreshStatus();
        INodeStatus status = NodeStatusContext.getInstance().getNodeStatus();
        // the live counts, from the registries that getConnections, getStreams and getCalls list
        Collection<WCSClient> clients = WCSClients.getInstance().list();
        status.setConnections(clients.size());
        status.setStreams(SessionManager.getInstance().getStreams().size());
        // Clients without a softphone add zero. For example, clients holding 1 and 2 calls plus
        // one client with no softphone give a call count of 3.
        status.setCalls(clients.stream().filter(client -> client.getSoftphone() != null)
                .mapToInt(client -> client.getSoftphone().getCalls().getCalls().size()).sum());
        return status;
    }

    @Override
    public void sendData(Data data) throws ClientNotFoundException {
        // The target is the connection whose client id equals the data's session id. The payload
        // is AMF-converted and delivered as an "OnDataEvent" call on that client.
        WCSClient client = WCSClients.getInstance().findByClientId(data.getSessionId());
        if (client != null) {
            client.getClient().call("OnDataEvent", AmfConverter.convert(data));
        } else {
            throw new ClientNotFoundException();
        }
    }

    @Override
    public List<Connection> getConnections() throws ConnectionNotFoundException {
        List<Connection> connections = new ArrayList<Connection>();

        // One Connection per registered client, in registry order. An empty registry ends in
        // ConnectionNotFoundException rather than an empty list.
        Collection<WCSClient> list = WCSClients.getInstance().list();
        for (WCSClient client : list) {
            connections.add(client.getConnection());
        }

        if (connections.isEmpty()) {
            throw new ConnectionNotFoundException();
        }

        return connections;
    }

    @Override
    public List<Connection> findConnections(ConnectionFilter filter) throws ConnectionNotFoundException {
        List<Connection> filtered = new ArrayList<Connection>();
        // On a node with no connections, getConnections already throws before any filtering. A
        // filter that matches nothing throws the same exception, so callers cannot tell the two
        // cases apart.
        List<Connection> connections = getConnections();
        for (Connection connection : connections) {
            if (connection.matchesFilter(filter)) {
                filtered.add(connection);
            }
        }
        if (filtered.isEmpty()) {
            throw new ConnectionNotFoundException();
        }
        return filtered;
    }

    @Override
    public void setLogLevelForConnection(String sessionId, String level) {
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(sessionId);
        // The level name is uppercased, so "debug" becomes DEBUG. Level.toLevel is given null as
        // its default, which means an unrecognised name yields null and the request is ignored
        // without error.
        if (!Strings.isNullOrEmpty(level)) {
            Level logLevel = Level.toLevel(level.toUpperCase(), null);
            if (logLevel != null) {
                wcsClient.setLoggerLevel(logLevel);
            }
        }
    }

    @Override
    public void terminateConnection(String sessionId) throws ConnectionNotFoundException {
        WCSClient client = WCSClients.getInstance().findByClientId(sessionId);
        if (client != null) {
            // Close code 1000 with a fixed reason. Use disconnect when the caller needs to choose
            // the code and reason.
            client.getClient().disconnect(1000, "Disconnected by rest /terminate");
        } else {
            throw new ConnectionNotFoundException();
        }
    }

    @Override
    public void createCall(CallStartup startup) throws UrlConflictException, StreamConflictException, CallStartupException {
        log.info("createCall: " + startup);
        // A startup without a call id is logged and dropped without an exception. Checks then run
        // in a fixed order: call-id reuse, publish-name conflict, SIP login syntax. Only if all of
        // them pass is the call started.
        if (startup.getCallId() == null) {
            log.warn("Can not create call without id");
            return;
        }

        // getCall scans every client's softphone. Any existing call with the same id, from any
        // connection, makes the request a conflict.
        SipCall call = getCall(startup.getCallId());
        if (call != null) {
            throw new UrlConflictException("Call-id is already used with other call " + startup.getCallId());
        }

        //проверка, если стрим для которого создаем паблишинг вызов уже занят, то падаем с ошибкой
        if (!Strings.isNullOrEmpty(startup.getToStream())) {
            MediaSession session = SessionManager.getInstance().findPublishedByStreamName(startup.getToStream());
            if (session != null) {
                throw new StreamConflictException("Stream name " + startup.getToStream() + " is already used");
            }
        }

        // The SIP login is checked and must not be null at this point; the optional
        // authentication name is checked only when present.
        if (!validateSipLogin(startup.getSipLogin()) || (startup.getSipAuthenticationName() != null && !validateSipLogin(startup.getSipAuthenticationName()))) {
            throw new CallStartupException("SIP login or authentication name contains reserved symbols");
        }

        // Reached only after every check has passed. The keep-alive REST client starts the SIP
        // call from the startup data.
        restCalls.startCall(startup);
    }

    @Override
    public void createWCSCallAgent(Connection connection) throws UrlConflictException {
        log.info("createWCSCallAgent: " + connection);
        WebRtcAgentRegistry.getInstance().findAgent(connection);
        // One agent per connection. An existing agent for the same connection is a
        // UrlConflictException.
        WebRtcCallAgent agent = WebRtcAgentRegistry.getInstance().findAgent(connection);
        if(agent != null) {
            throw new UrlConflictException("Agent already exists");
        }

        // An anonymous listener with no overrides, so the agent is created with
        // CallEventListener's default behaviour and role NONE.
        CallEventListener listener = new CallEventListener() {};
        WebRtcAgentRegistry.getInstance().createAgent(connection, CallRole.NONE, listener);
    }

    @Override
    public List<IWCSCallAgentFilter> getWCSCallAgents() {
        List<IWCSCallAgentFilter> out = new ArrayList<>();
        // Each agent is reported through its call filter. Unlike most list methods here, an empty
        // registry returns an empty list instead of throwing.
        for(WebRtcCallAgent agent : WebRtcAgentRegistry.getInstance().getAgents()) {
            out.add(agent.getCallFilter());
        }
        return out;
    }

    @Override
    public void terminateWCSCallAgent(Connection connection) {
        WebRtcCallAgent agent = WebRtcAgentRegistry.getInstance().findAgent(connection);
        // Terminating a connection that has no agent is a silent no-op.
        if (agent != null) {
            agent.shutdown();
        }
    }

    @Override
    public void callWCSCallAgent(Call call) {
        // The agent id comes from the call's custom field "wcsCallAgentId". When the field is
        // absent it defaults to "", the lookup with that id finds no agent, and only a warning is
        // logged.
        String wcsCallAgentId = call.getCustomAsString("wcsCallAgentId", "");
        WebRtcCallAgent wcsCallAgent = WebRtcAgentRegistry.getInstance().getAgent(wcsCallAgentId);
        if (wcsCallAgent != null) {
            wcsCallAgent.createOutgoingCall(call);
        } else {
            log.warn("Failed to find agent with id " + wcsCallAgentId);
        }
    }

    @Override
    public void hangupWCSCallAgent(Call call) {
        // Same agent lookup as callWCSCallAgent. A missing agent is logged, not reported to the
        // caller.
        String wcsCallAgentId = call.getCustomAsString("wcsCallAgentId", "");
        WebRtcCallAgent wcsCallAgent = WebRtcAgentRegistry.getInstance().getAgent(wcsCallAgentId);
        if (wcsCallAgent != null) {
            wcsCallAgent.hangupCall(call);
        } else {
            log.warn("Failed to find agent with id " + wcsCallAgentId);
        }
    }

    @Override
    @Deprecated
    public void call(CallConnection call) throws UrlConflictException {
        log.info("call: " + call);
        // Older entry point. It has the same id and call-id uniqueness checks as createCall, but
        // no stream-name or SIP-login validation.
        if (call.getCallId() == null) {
            log.warn("Can not create call without id");
            return;
        }

        SipCall sipCall = getCall(call.getCallId());
        if (sipCall != null) {
            throw new UrlConflictException("Call-id is already used with other call " + call.getCallId());
        }

        restCalls.startCall(call);
    }

    public SipCall getCall(String id) {
        // Linear search over every client and every call, so the cost grows with the total number
        // of calls on the node. It returns the first call whose id equals the argument, or null
        // when there is none.
        Collection<WCSClient> list = WCSClients.getInstance().list();
        for (WCSClient client : list) {
            if (client.getSoftphone() != null) {
                for (SipCall call : client.getSoftphone().getCalls().getCalls()) {
                    if (call.getId().equals(id)) {
                        return call;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public List<Call> findCalls(SipCallFilter filter) throws CallNotFoundException {
        // Matching SIP calls are converted with AmfConverter into transfer objects. No match,
        // including a node with no softphones, throws CallNotFoundException.
        List<Call> calls = new ArrayList<Call>();
        Collection<WCSClient> list = WCSClients.getInstance().list();
        for (WCSClient client : list) {
            if (client.getSoftphone() != null) {
                for (SipCall call : client.getSoftphone().getCalls().getCalls()) {
                    if (call.matchesFilter(filter)) {
                        calls.add(AmfConverter.convert(call));
                    }
                }
            }
        }

        if (calls.isEmpty()) {
            throw new CallNotFoundException();
        } else {
            return calls;
        }
    }

    @Override
    public List<Call> getCalls() throws CallNotFoundException {
        // Same traversal as findCalls without a filter. Every live call is converted, and an empty
        // result throws.
        List<Call> calls = new ArrayList<Call>();
        Collection<WCSClient> list = WCSClients.getInstance().list();
        for (WCSClient client : list) {
            if (client.getSoftphone() != null) {
                for (SipCall call : client.getSoftphone().getCalls().getCalls()) {
                    calls.add(AmfConverter.convert(call));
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
            // The call state is reported as its toString text.
            return call.getState().toString();
        }
        throw new CallNotFoundException();
    }

    @Override
    public void hangup(String callId) throws CallNotFoundException {
        SipCall call = getCall(callId);
        if (call != null) {
            // A hangup failure is only logged. The method still goes on to the client disconnect
            // and returns normally.
            try {
                call.hangup("Normal call clearing");
            } catch (SoftphoneCallException e) {
                log.error("Can not hangup call " + callId, e);
            }
            IClient client = call.getRtmpClient().getClient();
            // Only calls started through the REST client have their client disconnected here.
            // Calls owned by other client types keep their connection.
            if (client instanceof RestClient) {
                ((RestClient) client).getWcsHandler().disconnect(client, "Disconnected by hangup");
            }
            return;
        }
        throw new CallNotFoundException();
    }

    @Override
    public void sendDTMF(DTMF dtmf) throws CallNotFoundException {
        SipCall call = getCall(dtmf.getCallId());
        if (call != null) {
            // A DTMF send failure is logged and swallowed, so the caller sees success whenever the
            // call exists.
            try {
                call.sendDtmf(dtmf.getDtmf(), dtmf.getType());
            } catch (SoftphoneCallException e) {
                log.error("Can not send DTMF for call" + dtmf.getCallId(), e);
            }
            return;
        }
        throw new CallNotFoundException();
    }

    @Override
    public void injectSound(String callId, String url, boolean isLoop) throws CallNotFoundException, SoundFileNotFoundException {
        SipCall call = getCall(callId);
        // A SIP call with this id takes precedence. Otherwise the id is tried as a transponder
        // session id. isLoop is used only on the transponder path; the SIP call plays the URL
        // without it.
        if (call != null) {
            try {
                call.injectSound(url);
            } catch (FileNotFoundException e) {
                throw new SoundFileNotFoundException(e.getMessage());
            }
        } else {
            MediaTransponder transponder = TransponderManager.getInstance().getTransponder(callId);
            if (transponder != null) {
                MediaSession ms = transponder.getMediaSession();
                try {
                    ms.startInjectSound(url, isLoop);
                } catch (FileNotFoundException e) {
                    throw new SoundFileNotFoundException(e.getMessage());
                }
            } else throw new CallNotFoundException("Call not found");
        }
    }
    @Override
    public void injectStream(String callId, String streamName) throws Exception {
        SipCall call = getCall(callId);
        // Only SIP calls can take an injected stream. Any exception from the call is rethrown
        // unchanged.
        if (call != null) {
            try {
                call.injectStream(streamName);
            } catch (Exception e) {
                throw e;
            }
        } else {
            throw new CallNotFoundException("Call not found");
        }
    }

    @Override
    public void terminateInjectStream(String callId) throws StreamNotFoundException, CallNotFoundException, FormatNotSupportedException {
        SipCall call = getCall(callId);
        // StreamNotFoundException from the call is rethrown as is. An unknown call id gives
        // CallNotFoundException.
        if (call != null) {
            try {
                call.terminateInjectStream();
            } catch (StreamNotFoundException e) {
                throw e;
            }
        } else {
            throw new CallNotFoundException("Call not found");
        }

    }

    @Override
    public void stopInjectSound(String callId) throws TransponderNotFoundException {
        // Stops only sound injected into a transponder's media session. SIP call ids are not
        // looked up here.
        MediaTransponder transponder = TransponderManager.getInstance().getTransponder(callId);
        if (transponder != null) {
            MediaSession ms = transponder.getMediaSession();
            ms.stopInjectSound();
        } else {
            throw new TransponderNotFoundException();
        }
    }

    @Override
    public void disconnect(String sessionId, int code, String reason) throws ClientNotFoundException {
        WCSClient client = WCSClients.getInstance().findByClientId(sessionId);
        if (client != null) {
            // Like terminateConnection, but the caller chooses the close code and reason.
            client.getClient().disconnect(code, reason);
        } else {
            throw new ClientNotFoundException();
        }
    }

    @Override
    public List<Stream> getStreams() throws StreamNotFoundException {
        List<Stream> streams = new ArrayList<Stream>();
        //Add all streams from SessionManager
        streams.addAll(SessionManager.getInstance().getStreams());

        if (streams.isEmpty()) {
            throw new StreamNotFoundException();
        }

        return streams;
    }

    @Override
    public void sendStreamEvent(RestStreamEvent streamEvent) throws StreamNotFoundException {
        StreamFilter filter = new StreamFilter();
        filter.setName(streamEvent.getStreamName());
        // Streams are matched by name only, and the first published match receives the event. If
        // only subscriber streams match, nothing is sent and no error is raised. findStreams
        // itself throws when nothing matches at all.
        List<Stream> streams = findStreams(filter);
        streams.stream()
                .filter(Stream::isPublished)
                .findFirst()
                .ifPresent(stream -> {
                    // A data-type StreamEvent carrying the caller's payload is addressed by media
                    // session id and handed to the stream's owning MediaWCSClient.
                    StreamEvent event = new StreamEvent();
                    event.setMediaSessionId(stream.getMediaSessionId());
                    event.setType(StreamEventType.data);
                    event.setPayload(streamEvent.getPayload());
                    MediaWCSClient mediaWCSClient = getMediaWCSClient(stream);
                    if (mediaWCSClient != null) {
                        mediaWCSClient.processStreamEvent(event);
                    } else {
                        log.warn("Can not find MediaWCSClient for stream {} ", stream.getMediaSessionId());
                    }
                });

    }

    @Override
    public Stream getStream(String id) throws StreamNotFoundException {
        List<Stream> streams = getStreams();
        // Linear scan by media session id. getStreams has already thrown if the node has no
        // streams.
        for (Stream s : streams) {
            if (s.getMediaSessionId().equals(id)) {
                return s;
            }
        }
        throw new StreamNotFoundException();
    }

    @Override
    public void terminateStream(List<String> mediaSession) throws StreamNotFoundException, StreamTerminatingException {
        // A null or empty id list is treated as "no stream found".
        if (mediaSession == null || mediaSession.isEmpty()) {
            throw new StreamNotFoundException();
        }
        int launchedTerminationsCount = 0;
        // Unknown ids are skipped. The counter rises for every id that resolves, including streams
        // already being terminated. For example, ids [x, y] where x is unknown and y is already
        // terminating give a count of 1: no exception and no new terminator.
        for (String id : mediaSession) {
            Stream stream;
            try {
                stream = getStream(id);
            } catch (StreamNotFoundException e) {
                //do not throw e if at least one stream was launched for termination
                continue;
            }
            launchedTerminationsCount++;
            // A stream already in activeStreamTerminations has a terminator running, so none is
            // started for it.
            synchronized (lock) {
                if (activeStreamTerminations.contains(stream)) {
                    continue;
                }
            }
            // The termination type follows the stream's direction: published streams end as
            // PUBLISH, all others as SUBSCRIBE.
            SessionType terminationType;
            if (stream.isPublished()) {
                terminationType = SessionType.PUBLISH;
            } else {
                terminationType = SessionType.SUBSCRIBE;
            }
            // Both outcomes remove the stream from the active list, so it can be terminated again
            // later whether or not this attempt succeeded.
            SessionTerminator terminator = new SessionTerminator(
                    getMediaWCSClient(stream), stream, "Stopped by rest /terminate", terminationType, new SessionTerminationListener() {
                @Override
                public void sessionTerminated(Stream stream) {
                    //terminated
                    synchronized (lock) {
                        activeStreamTerminations.remove(stream);
                    }
                }

                @Override
                public void sessionTerminationFailed(Stream stream) {
                    //termination failed
                    synchronized (lock) {
                        activeStreamTerminations.remove(stream);
                    }
                }
            });
            // The stream is registered before start(). If the terminator finished and called back
            // first, the later add would leave an entry that blocks every future termination of
            // that stream.
            synchronized (lock) {
                activeStreamTerminations.add(stream);
            }
            terminator.start();
        }
        // Throws only when none of the ids resolved to a stream.
        if (launchedTerminationsCount <= 0) {
            throw new StreamNotFoundException();
        }
    }

    /**
     * id takes precedence over streamName. If both are null, or the session is not a
     * MediaSessionImpl, StreamNotFoundException is thrown.
     */
    @Override
    public Map<String, Number> getMetrics(String id, String streamName) throws StreamNotFoundException {
        MediaSession session = null;
        if (id != null) {
            session = SessionManager.getInstance().getSession(id);
        } else if (streamName != null) {
            session = SessionManager.getInstance().findPublishedByStreamName(streamName);
        }
        // A session of any other MediaSession type is reported as not found, even though it
        // exists.
        if (session == null || !(session instanceof MediaSessionImpl)) {
            throw new StreamNotFoundException("stream not found, id " + id + ", name " + streamName);
        } else {
            MediaSessionImpl session2 = (MediaSessionImpl) session;
            Map<String, Number> metrics = new HashMap<>();
            //If publish
            if (session2.getStream().isPublished()) {
                if (session2.getAudioSession() != null && session2.getAudioSession().getSessionMetrics() != null) {
                    metrics.putAll(session2.getAudioSession().getSessionMetrics().getMetricValues());
                }
                if (session2.getVideoSession() != null && session2.getVideoSession().getIncomingVideoStatistics() != null) {
                    metrics.putAll(session2.getVideoSession().getIncomingVideoStatistics().getMetricValues());
                }
                //If playback
            } else {
                if (session2.getAudioSession() != null && session2.getAudioSession().getAudioMetrics() != null) {
                    metrics.putAll(session2.getAudioSession().getAudioMetrics().getMetricValues());

                }
                if (session2.getVideoSession() != null && session2.getVideoSession().getOutgoingVideoStatistics() != null) {
                    metrics.putAll(session2.getVideoSession().getOutgoingVideoStatistics().getMetricValues());

                }
            }
            return metrics;
        }
    }

    /**
     * Start recording metrics
     */
    @Override
    public void startMetricRecord(String id, int interval) throws StreamNotFoundException, IOException, DebugException {
        // Only the media session id is accepted here, with no lookup by name. interval is passed
        // to the session unchanged.
        MediaSession session = SessionManager.getInstance().getSession(id);
        if (session == null) {
            throw new StreamNotFoundException("stream not found, id " + id);
        } else {
            session.startMetricRecord(interval);
        }
    }

    /**
     * Stop recording metrics
     */
    @Override
    public void stopMetricRecord(String id) throws StreamNotFoundException, IOException {
        // An unknown id throws StreamNotFoundException before anything is stopped.
        MediaSession session = SessionManager.getInstance().getSession(id);
        if (session == null) {
            throw new StreamNotFoundException("stream not found, id " + id);
        } else {
            session.stopMetricRecord();
        }
    }

    /**
     * The multiple recorders that are running: each one's name (uri), file and streams.
     */
    public List<IMultipleRecordInfo> getMultipleRecordingSessions() throws StreamNotFoundException {
        List<IMultipleRecordInfo> result = new ArrayList<>();
        // For each writer, its id, path and the ids of its current streams are captured at call
        // time. The returned objects are fixed snapshots, not live views of the recorder. No
        // running recorder throws.
        for (MediaWriter writer : MultipleRecorderProcessorsManager.getInstance().getRecordersList()) {
            final String uri = writer.getId();
            final String fileName = writer.getPath();
            final List<String> ids = writer.getStreams().stream().map(MediaSession::getId).collect(Collectors.toList());
            result.add(new IMultipleRecordInfo() {
                @Override
                public List<String> getMediaSessionsId() {
                    return ids;
                }

                @Override
                public String getUri() {
                    return uri;
                }

                @Override
                public String getFileName() {
                    return fileName;
                }
            });
        }
        if (result.isEmpty()) {
            throw new StreamNotFoundException("No multiple recorders");
        }
        return result;
    }

    public void startMultipleRecorder(String uri) {
        // The recorder is created under the given uri. The other multiple-recorder methods use the
        // same uri as the key.
        MultipleRecorderProcessorsManager.getInstance().createRecorder(uri);
    }

    public void addStreamToMultipleRecorder(String uri, String mediaSessionId) throws StreamNotFoundException {
        // The session is looked up by media session id and passed with the uri to the manager.
        MultipleRecorderProcessorsManager.getInstance().addStream(uri, SessionManager.getInstance().getSession(mediaSessionId));
    }

    public void removeStreamFromMultipleRecorder(String uri, String mediaSessionId) throws StreamNotFoundException {
        // An unknown media session id is rejected here before the manager is asked to detach it.
        MediaSession session = SessionManager.getInstance().getSession(mediaSessionId);
        if (session == null) {
            throw new StreamNotFoundException("Stream not found " + mediaSessionId);
        }
        MultipleRecorderProcessorsManager.removeStream(uri, session);
    }

    public void stopMultipleRecorder(String uri) {
        MultipleRecorderProcessorsManager.getInstance().closeRecorder(uri);
    }

    /**
     * Stop recording on stream
     *
     * @param id Stream id
     */
    @Override
    public void stopRecording(String id) throws StreamNotFoundException, RecordException {
        // Both failure cases apply to any session id, not only publishers: an unknown id is a
        // not-found, and an existing session with no recorder, or an idle one, is a
        // RecordException.
        MediaSession session = SessionManager.getInstance().getSession(id);
        if (session == null) {
            throw new StreamNotFoundException("Publish stream not found, id " + id);
        }
        FileRecorder fileRecorder = session.getFileRecorder();
        //Check if recorder is not recording
        if (fileRecorder == null || !fileRecorder.isRecording()) {
            throw new RecordException("Publish stream is not recording, id " + id);
        }
        // The record flag is cleared on both the session and its Stream before the recorder stops,
        // so status queries stop reporting recording.
        session.setRecord(false);
        session.getStream().setRecord(false);
        fileRecorder.stopRecording();
    }


    @Override
    public void startRecording(String id, FileRecordConfig config) throws StreamNotFoundException, RecordException {
        MediaSession session = SessionManager.getInstance().getSession(id);
        // Only sessions whose stream is in publishing status can record. Anything else, including
        // an unknown id, is reported as a missing publish stream.
        if (session != null && session.getStream().isPublishingStatus()) {
            FileRecorder fileRecorder = session.getFileRecorder();
            //If file recorder is not initialized
            if (fileRecorder == null) {
                // The first recording creates the session's recorder from config. A null return is
                // the only failure signal and becomes RecordException.
                fileRecorder = session.createFileRecorder(config);
                if (fileRecorder == null) {
                    log.error("Failed to start recording on stream id " + id);
                    throw new RecordException("Failed to start fileRecorder");
                }
            } else {
                // A later recording reuses the existing recorder. The session first prepares a new
                // recorder thread, then the recorder is asked to start a new file with the new
                // config.
                session.setNewRecorderThread();
                fileRecorder.requestStartNewRecord(config);
            }
        } else {
            throw new StreamNotFoundException("Publish stream not found, id " + id);
        }
    }

    @Override
    public String takeSnapshot(String name) throws StreamNotFoundException {
        List<Stream> streams = getStreams();
        for (Stream s : streams) {
            // The first published stream with this exact name is used. If its client cannot be
            // found the scan moves on, and the method ends with StreamNotFoundException when no
            // usable stream remains.
            if (s.isPublished() && s.getName().equals(name)) {
                final AbstractWCSClient client = getStreamingClient(s);
                // The name is "stream-", the normalized stream name, "-", the current epoch
                // milliseconds and ".png". If normalizeName leaves "cam1" unchanged, a request at
                // millisecond 1234 gives "stream-cam1-1234.png".
                final String fileName = "stream-" + HLSStreamProvider.normalizeName(name, false) + "-" + System.currentTimeMillis() + ".png";
                if (client != null) {
                    MediaClient mediaClient = SessionManager.getInstance().findPublishedByStreamName(s.getName()).getMediaClient();
                    // The pending entry is added before the snapshot is requested, so a callback
                    // that fires right away still finds the entry to remove.
                    requestedSnapshots.put(fileName, s);
                    mediaClient.takeSnapshot(new SnapshotListener() {
                        @Override
                        public void fail(String message, Exception e) {
                            log.error(message, e);
                            requestedSnapshots.remove(fileName);
                        }

                        @Override
                        public void fulfill(String base64data) {
                            // The image is written under SNAPSHOT_AUTO_DIR, resolved by
                            // Config.getFullPath, and parent directories are created first. A
                            // write failure is only logged. The entry is removed anyway, so
                            // findSnapshot later reports the snapshot as failed.
                            File snapshot = new File(Config.getFullPath(Settings.SNAPSHOT_AUTO_DIR.getValue() + "/" + fileName));
                            try {
                                Files.createParentDirs(snapshot);
                                Files.write(Base64.decodeBase64(base64data), new File(snapshot.getAbsolutePath()));
                            } catch (IOException e) {
                                log.error(e.getMessage(), e);
                            }
                            requestedSnapshots.remove(fileName);
                        }
                    });
                    // Returns at once with the file name. The image arrives asynchronously, so
                    // callers poll findSnapshot with this name.
                    return fileName;
                }

            }
        }
        throw new StreamNotFoundException();
    }

    @Override
    public SnapshotData findSnapshot(String name, boolean deleteOnRead) throws SnapshotCreateException {
        File snapshot = new File(Config.getFullPath(Settings.SNAPSHOT_AUTO_DIR.getValue() + "/" + name));
        File snapshotDir = new File(Config.getFullPath(Settings.SNAPSHOT_AUTO_DIR.getValue()));
        // The name is resolved against the snapshot directory and rejected if its canonical path
        // falls outside it. A name such as "../x" therefore never reads or deletes a file
        // elsewhere.
        if (!isInsideDirectory(snapshot, snapshotDir)) {
            throw new SnapshotCreateException("Can not create shapshot - " + name);
        }
        // Four cases. Missing and pending returns null (not ready). Missing and not pending
        // throws. Present and pending returns null (still being written). Present and not pending
        // is read and returned as Base64.
        if (!snapshot.exists()) {
            if (requestedSnapshots.containsKey(name)) {
                return null;
            } else {
                throw new SnapshotCreateException("Can not create shapshot - " + name);
            }
        } else if (requestedSnapshots.containsKey(name)) {
            return null;
        }
        FileInputStream is = null;
        try {
            is = new FileInputStream(snapshot);
            byte[] bytes = IOUtils.toByteArray(is);
            return new SnapshotData(Base64.encodeBase64String(bytes));
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
            // Deletion sits in finally, so with deleteOnRead the file is removed even when reading
            // it failed.
            if (deleteOnRead) {
                snapshot.delete();
            }
        }
        return null;
    }


    @Override
    public List<IRecordInfo> getRecordingSessions() throws StreamNotFoundException {
        // Every session from getSessions is checked. Only those with a recorder that is currently
        // recording are listed, each with its media session id and the file name captured at call
        // time.
        List<MediaSession> publishSessions = SessionManager.getInstance().getSessions();
        final List<IRecordInfo> out = new ArrayList<>();
        //For each ms check for file recorder, check each file recorder's recording status, add it to list if recording
        for(MediaSession ms:publishSessions){
            if (ms.getFileRecorder()!=null && ms.getFileRecorder().isRecording()) {
                final String fileName = ms.getFileRecorder().getCurrentFileName();
                final String msId = ms.getId();
                out.add(new IRecordInfo() {
                    @Override
                    public String getMediaSessionId() {
                        return msId;
                    }
                    @Override
                    public String getFileName() {
                        return fileName;
                    }
                });
            }
        }
        // No recording sessions throws rather than returning an empty list.
        if (out.isEmpty()) throw new StreamNotFoundException();
        return out;
    }

    @Override
    public Transponder createTransponder(TransponderStartup transponderStartup) throws UrlConflictException, TransponderNotFoundException, TransponderConflictException, SoundFileNotFoundException {
        // The manager starts the transponder from the startup data, and its descriptor is
        // returned. Conflicts and missing sound files surface as the declared exceptions.
        MediaTransponder transponder  = TransponderManager.getInstance().start(transponderStartup);
        return transponder.getTransponder();
    }

    @Override
    public Transponder getTransponder(String sessionId) throws TransponderNotFoundException {
        MediaTransponder transponder = TransponderManager.getInstance().getTransponder(sessionId);
        // An unknown session id and a transponder without a descriptor are both reported as
        // TransponderNotFoundException.
        if (transponder == null) {
            throw new TransponderNotFoundException();
        }
        Transponder out = transponder.getTransponder();
        if (out == null) {
            throw new TransponderNotFoundException();
        }
        return out;
    }

    @Override
    public List<Transponder> getTransponders() throws TransponderNotFoundException {
        List<Transponder> out = new ArrayList<>();
        Collection<MediaTransponder> transponderList = TransponderManager.getInstance().getTransponders();
        // One descriptor per transponder, in manager order. An empty manager throws.
        for (MediaTransponder transponder : transponderList) {
            out.add(transponder.getTransponder());
        }
        if (out.isEmpty()) {
            throw new TransponderNotFoundException();
        }
        return out;
    }

    @Override
    public List<Transponder> findTransponders(TransponderFilter tf) throws TransponderNotFoundException {
        List<Transponder> out = new ArrayList<>();
        // getTransponders throws first when there are no transponders at all. Otherwise, a filter
        // that matches none also throws.
        List<Transponder> transponders = getTransponders();
        for (Transponder transponder : transponders) {
            if (transponder.matchesFilter(tf)) {
                out.add(transponder);
            }
        }
        if (out.isEmpty()) {
            throw new TransponderNotFoundException();
        }
        return out;
    }

    @Override
    public void terminateTransponder(String sessionId) throws TransponderNotFoundException {
        // The transponder is removed from the manager before it is stopped, so it can no longer be
        // looked up during shutdown. A second call with the same id throws.
        MediaTransponder transponder = TransponderManager.getInstance().removeTransponder(sessionId);
        if (transponder != null) {
            transponder.stop(null);
        } else throw new TransponderNotFoundException();
    }

    @Override
    public void unmute(String sessionId) throws TransponderNotFoundException {
        MediaTransponder transponder = TransponderManager.getInstance().getTransponder(sessionId);
        if (transponder != null) {
            // Only the muted flag is changed. An unknown id is reported as not found.
            transponder.setMuted(false);
        } else {
            throw new TransponderNotFoundException();
        }
    }
    @Override
    public void mute(String sessionId) throws TransponderNotFoundException {
        MediaTransponder transponder = TransponderManager.getInstance().getTransponder(sessionId);
        if (transponder != null) {
            transponder.setMuted(true);
        } else {
            throw new TransponderNotFoundException();
        }
    }

    private MediaWCSClient getMediaWCSClient(Stream stream) {
        // Null when the stream's client is missing or is not a MediaWCSClient. Both callers check
        // for null before use.
        AbstractWCSClient client = getStreamingClient(stream);
        if (client instanceof MediaWCSClient) {
            return (MediaWCSClient) client;
        }
        return null;
    }

    private AbstractWCSClient getStreamingClient(Stream s) {
        // The lookup key is the stream's session id, meaning its connection's client id, not its
        // media session id.
        WCSClient client = WCSClients.getInstance().findByClientId(s.getSessionId());
        if (client instanceof AbstractWCSClient) {
            return (AbstractWCSClient) client;
        }
        return null;
    }

    @Override
    public List<Stream> findStreams(StreamFilter streamFilter) throws StreamNotFoundException {
        // Applies Stream.matchesFilter to every stream. No streams at all and no matches both
        // throw StreamNotFoundException.
        List<Stream> filtered = new ArrayList<Stream>();
        List<Stream> streams = getStreams();
        for (Stream stream : streams) {
            if (stream.matchesFilter(streamFilter)) {
                filtered.add(stream);
            }
        }
        if (filtered.isEmpty()) {
            throw new StreamNotFoundException();
        }
        return filtered;
    }

    @Override
    public List<Stream> findStreams(List<String> mediaSession) throws StreamNotFoundException {
        List<Stream> filtered = new ArrayList<Stream>();
        List<Stream> streams = getStreams();
        for (Stream stream : streams) {
            // A frequency above zero is a membership test. The result keeps getStreams order, and
            // duplicate ids in the input do not duplicate output entries.
            if (Collections.frequency(mediaSession, stream.getMediaSessionId()) > 0) {
                filtered.add(stream);
            }
        }
        if (filtered.isEmpty()) {
            throw new StreamNotFoundException();
        }
        return filtered;
    }

    @Override
    public List<RtspAgentFilter> findRtspAgents(RtspAgentFilter agentFilter) throws RtspAgentNotFoundException {
        // The registry does the matching. Each agent is converted to its filter form, and an empty
        // result is logged and thrown.
        List<RtspAgent> rtspAgentsList = RtspAgentRegistry.getInstance().findAgents(agentFilter);
        List<RtspAgentFilter> agentFiltersList = new ArrayList<RtspAgentFilter>();
        for (RtspAgent ra : rtspAgentsList) {
            agentFiltersList.add(ra.toAgentFilter());
        }
        if (agentFiltersList.isEmpty()) {
            log.warn("RtspAgent not found");
            throw new RtspAgentNotFoundException();
        }
        return agentFiltersList;
    }

    @Override
    public List<RtspAgentFilter> getRtspAgents() throws RtspAgentNotFoundException {
        List<RtspAgentFilter> rtspAgentsList = new ArrayList<RtspAgentFilter>();
        // Every registered RTSP agent in filter form. An empty registry is logged and thrown.
        Collection<RtspAgent> collection = RtspAgentRegistry.getInstance().getAgents();
        for (RtspAgent ra : collection) {
            rtspAgentsList.add(ra.toAgentFilter());
        }
        if (rtspAgentsList.isEmpty()) {
            log.warn("RtspAgent not found");
            throw new RtspAgentNotFoundException();
        }
        return rtspAgentsList;
    }

    @Override
    public void shutdownRtspAgent(String uri) throws RtspAgentNotFoundException {
        // Agents are looked up by exact uri. An unknown uri throws instead of silently doing
        // nothing.
        RtspAgent agent = RtspAgentRegistry.getInstance().findByUri(uri);
        if (agent == null) {
            throw new RtspAgentNotFoundException("RtspAgent not found by uri: " + uri);
        }
        agent.shutdown();
    }

    @Override
    public void startupRtspAgent(final String uri, String localStreamName) throws RtspAgentAlreadyExistsException, RtspAgentStartupException, StreamConflictException {
        //провекра, если есть занятое имя паблишевского стрима, на который откроют рестрим, то падаем с ошибкой
        if(!Strings.isNullOrEmpty(localStreamName)) {
            MediaSession session = SessionManager.getInstance().findPublishedByStreamName(localStreamName);
            if(session != null){
                throw new StreamConflictException("Stream name "+localStreamName+" is already used");
            }
        }
        // Playback starts as soon as the agent reports it is ready. The failure callbacks only
        // log, so later connection or play failures never reach the REST caller.
        AgentListener listener = new AgentListener() {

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
                log.info("Connection failed stream name - " + uri);
            }

            @Override
            public void onPlayFailed(String message) {
                log.info("Play failed cause - " + message);
            }

            @Override
            public void onShutdown() {

            }
        };

        //Проверка на существование задачи для uri на подобный локальный стрим
        RtspAgentFilter filter = new RtspAgentFilter();
        filter.setUri(uri);
        filter.setLocalStreamName(localStreamName);
        // Duplicates are detected by uri plus the local name as given, before any default is
        // applied. A null local name is therefore part of this filter.
        List<RtspAgent> rtspAgentsList = RtspAgentRegistry.getInstance().findAgents(filter);
        if (!rtspAgentsList.isEmpty()) {
            log.warn("RtspAgent " + uri + " already exists!");
            throw new RtspAgentAlreadyExistsException("RtspAgent " + uri + " already exists");
        }
        // Without a local stream name the published stream takes the uri as its name.
        if (localStreamName == null) {
            localStreamName = uri;
        }
        try {
            // Any startup exception is wrapped in RtspAgentStartupException, keeping only its
            // message.
            AgentFactory.play(
                    new AgentFilter(localStreamName, uri, uri),
                    listener);
        } catch (Exception e) {
            throw new RtspAgentStartupException(e.getMessage());
        }
    }

    public void injectStream(IInjectorFilter inf) throws StreamNotFoundException, StreamConflictException {
        // Both names must resolve to currently published sessions. The local one is reported first
        // when both are missing.
        MediaSession localStream = SessionManager.getInstance().findPublishedByStreamName(inf.getLocalStreamName());
        MediaSession remoteStream = SessionManager.getInstance().findPublishedByStreamName(inf.getRemoteStreamName());
        if (localStream == null) {
            throw new StreamNotFoundException("localStream not found");
        } else if (remoteStream == null) {
            throw new StreamNotFoundException("remoteStream not found");
        } else {
            // The priority media client of the local stream is the one that receives injected
            // frames.
            MediaClient localMC = localStream.getPriorityMediaClient();
            if (!localMC.isStreamInjectSupported()) {
                throw new IllegalArgumentsException("Composite stream injections not supported yet");
            }
            if (localMC.isInjected()) {
                throw new StreamConflictException("Stream is already being injected");
            } else {
                // Video codec names are compared with the exact text "FLV". Either side carrying
                // FLV video blocks the injection.
                if ((localStream.hasVideo() && localStream.getVideoSession().getCurrentCodec().getName().equals("FLV")) ||
                        (remoteStream.hasVideo() && remoteStream.getVideoSession().getCurrentCodec().getName().equals("FLV"))) {
                    //todo: add support for FLV injection
                    throw new IllegalArgumentsException("FLV injections not supported");
                }
                // Codec equality is required only for tracks both streams carry. For example, an
                // audio-only stream and a video-only stream pass both checks.
                if (localStream.hasAudio() && remoteStream.hasAudio() && !localStream.getAudioSession().getCurrentCodec().equals(remoteStream.getAudioSession().getCurrentCodec())) {
                    //todo: add support for different audio codecs
                    throw new IllegalArgumentsException("Streams have different audio codecs");
                }
                if (localStream.hasVideo() && remoteStream.hasVideo() && !localStream.getVideoSession().getCurrentCodec().equals(remoteStream.getVideoSession().getCurrentCodec())) {
                    //todo: add support for different video codecs
                    throw new IllegalArgumentsException("Streams have different video codecs");
                }
            }
            //Inject stream here
            InjectorRequestBuffer requestBuffer = InjectorRequestBuffer.getInstance();
            // The local-to-remote pairing is queued in the shared InjectorRequestBuffer before
            // switchFrameInjector is called on the local client.
            requestBuffer.addRequest(inf.getLocalStreamName(), inf.getRemoteStreamName());
            localMC.switchFrameInjector();
        }
    }

    public void stopInjectingStream(IInjectorFilter inf) throws StreamNotFoundException, StreamConflictException {
        MediaSession localStream = SessionManager.getInstance().findPublishedByStreamName(inf.getLocalStreamName());
        if (localStream == null) {
            throw new StreamNotFoundException("localStreamName not found");
        } else {
            MediaClient localMediaClient = localStream.getPriorityMediaClient();
            if (!localMediaClient.isStreamInjectSupported()) {
                throw new IllegalArgumentsException("Stream injections is not supported yet for this type of stream");
            }
            // The same switchFrameInjector call both starts and stops injection, so isInjected
            // decides which way it goes. Calling this on a stream that is not injected is
            // rejected.
            if (!localMediaClient.isInjected()) {
                throw new IllegalArgumentsException("Stream is already in original state");
            } else {
                //Switch out frameInjector
                localMediaClient.switchFrameInjector();
            }
        }
    }


    public List<IInjectorFilter> findAllInjectedStreams() {
        // Reports every session whose priority media client is injected, pairing its stream name
        // with the injected name. Returns an empty list rather than throwing.
        Collection<MediaSession> allActiveStreams = SessionManager.getInstance().getSessions();
        List<IInjectorFilter> out = new ArrayList<>();
        for (MediaSession ms : allActiveStreams) {
            MediaClient mc = ms.getPriorityMediaClient();
            if (mc.isInjected()) {
                IInjectorFilter f = new InjectorFilter();
                f.setLocalStreamName(ms.getStream().getName());
                f.setRemoteStreamName(mc.getInjectableName());
                out.add(f);
            }
        }
        return out;
    }

    @Override
    public void pullStream(final AgentFilter filter) throws Exception {
        // Two conflicts are rejected before anything starts: a local stream already published
        // under the target name, and an agent already registered for the same filter.
        MediaSession local = SessionManager.getInstance().findPublishedByStreamName(filter.getLocalStreamName());

        if (local != null) {

            throw new StreamConflictException("localStreamName '" + filter.getLocalStreamName() + "' already exists");
        }

        if (AgentFactory.isRegistered(filter)) {
            throw new UrlConflictException("Agent already exists");

        }

        AgentListener listener = new AgentListener() {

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
            public void onPlayFailed(String message) {
                log.info("Play failed cause - " + message);
            }

            @Override
            public void onShutdown() {

            }
        };

        // Unlike startupRtspAgent, exceptions from AgentFactory.play reach the caller unwrapped.
        AgentFactory.play(filter, listener);
    }

    @Override
    public void stopPullAgent(AgentFilter agentFilter) throws AgentNotFoundException {
        // Five registries are checked in turn, and only the first match in each is shut down. One
        // call can therefore stop up to five agents, one of each kind. It throws only when every
        // registry came back empty.
        boolean isAgentFound = false;

        List<WebRTCAgent> wRtcAgent = WebRTCAgentStorage.getInstance().findAgents(agentFilter);
        if (wRtcAgent.size() > 0) {
            isAgentFound = true;
            wRtcAgent.get(0).shutdown();
        }

        List<RtmpPullAgent> rtmpAgents = RtmpAgentRegistry.getInstance().findAgents(agentFilter);
        if (rtmpAgents.size() > 0) {
            isAgentFound = true;
            rtmpAgents.get(0).shutdown();
        }

        List<MixerAgent> mixerAgents = WebRtcAgentManager.getInstance().findAgents(agentFilter);
        if (mixerAgents.size() > 0) {
            isAgentFound = true;
            mixerAgents.get(0).shutdown();
        }

        List<TranscoderAgent> transcoderAgents = TranscoderAgentRegistry.getInstance().findAgents(agentFilter);
        if (transcoderAgents.size() > 0) {
            isAgentFound = true;
            transcoderAgents.get(0).shutdown();
        }

        List<VodAgent> vodAgents = VodAgentManager.getInstance().findAgents(agentFilter);
        if (vodAgents.size() > 0) {
            isAgentFound = true;
            vodAgents.get(0).shutdown();
        }

        if (!isAgentFound) {
            throw new AgentNotFoundException("Agent not found " + agentFilter);
        }

    }

    public List<AgentFilter> findTranscoderAgents(AgentFilter agentFilter) throws AgentNotFoundException {
        // Transcoder agents matching the filter, each converted with createFilter. An empty result
        // is logged and thrown.
        List<TranscoderAgent> _list = TranscoderAgentRegistry.getInstance().findAgents(agentFilter);
        List<AgentFilter> transcoderList = new ArrayList<>();
        for (TranscoderAgent a : _list) {
            transcoderList.add(a.createFilter());
        }
        if (transcoderList.isEmpty()) {
            log.warn("TranscoderAgent not found");
            throw new AgentNotFoundException();
        }
        return transcoderList;
    }

    public List<AgentFilter> findVODAgents(AgentFilter agentFilter) throws AgentNotFoundException {
        // Same as findTranscoderAgents for VOD agents, which convert with toFilter instead.
        List<VodAgent> _list = VodAgentManager.getInstance().findAgents(agentFilter);
        List<AgentFilter> vodAgents = new ArrayList<>();
        for (VodAgent a : _list) {
            vodAgents.add(a.toFilter());
        }
        if (vodAgents.isEmpty()) {
            log.warn("VODAgent not found");
            throw new AgentNotFoundException();
        }
        return vodAgents;
    }

    @Override
    public void pushStream(final AgentFilter agentFilter) throws UrlConflictException, PullAgentStartupException, StreamConflictException {
        // A filter that is already registered is reported as UrlConflictException here. There is
        // no local stream-name check, unlike pullStream.
        if (AgentFactory.isRegistered(agentFilter)) {
            throw new UrlConflictException("Agent already exists");
        }

        AgentListener listener = new AgentListener() {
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
                log.info("Connection failed uri - " + agentFilter.getUri());
            }

            @Override
            public void onPlayFailed(String message) {
                log.info("Play failed cause - " + message);
            }

            @Override
            public void onShutdown() {

            }
        };

        // The registration check is repeated after the listener is built. A match at this point is
        // reported as PullAgentStartupException.
        if (AgentFactory.isRegistered(agentFilter)) {
            throw new PullAgentStartupException("Agent already exist");
        }

        try {
            // Any exception from the push is wrapped in PullAgentStartupException, keeping only
            // its message.
            AgentFactory.push(
                    agentFilter,
                    listener);
        } catch (Exception e) {
            throw new PullAgentStartupException(e.getMessage());
        }

    }

    @Override
    public List<AgentFilter> getPullAgents(PullAgentType type) throws AgentNotFoundException {
        List<AgentFilter> out = new ArrayList<AgentFilter>();
        // Each agent kind lists its own registry and converts with its own method. A type not
        // handled by the switch adds nothing and ends in AgentNotFoundException.
        switch (type) {
            case WS: {
                Collection<WebRTCAgent> agents = WebRTCAgentStorage.getInstance().getAgents();
                for (WebRTCAgent a : agents) {
                    out.add(a.toFilter());
                }
                break;
            }
            case RTMP: {
                Collection<RtmpPullAgent> agents = RtmpAgentRegistry.getInstance().getAgents();
                for (RtmpPullAgent a : agents) {
                    out.add(a.createFilter());
                }
                break;
            }
            case MIXER: {
                Collection<MixerAgent> agents = WebRtcAgentManager.getInstance().getAgents();
                for (MixerAgent a : agents) {
                    out.add(a.toFilter());
                }
                break;
            }
            case TRANSCODER: {
                Collection<TranscoderAgent> agents = TranscoderAgentRegistry.getInstance().getAgents();
                for (TranscoderAgent a : agents) {
                    out.add(a.createFilter());
                }
                break;
            }
            case VOD: {
                Collection<VodAgent> agents = VodAgentManager.getInstance().getAgents();
                for (VodAgent a : agents) {
                    out.add(a.toFilter());
                }
                break;
            }
        }
        if (out.isEmpty()) {
            throw new AgentNotFoundException("NOT FOUND");
        }
        return out;
    }

    @Override
    public void addStreamToMixer(AgentFilter agentFilter) throws AgentNotFoundException, StreamNotFoundException, MixerConflictException {
        // The first matching mixer is used. A remote stream it already holds is rejected as
        // MixerConflictException; otherwise the stream is added with the filter's audio and video
        // flags.
        List<MixerAgent> mixerAgents = WebRtcAgentManager.getInstance().findAgents(agentFilter);
        if (!mixerAgents.isEmpty()) {
            MixerAgent mixer = mixerAgents.get(0);
            if (mixer.hasStream(agentFilter.getRemoteStreamName())) {
                throw new MixerConflictException(agentFilter.getRemoteStreamName() + " already added to mixer");
            }
            log.info("Adding stream to mixer");
            mixer.addStream(agentFilter.getRemoteStreamName(), agentFilter.isHasAudio(), agentFilter.isHasVideo());
        } else {
            throw new AgentNotFoundException("Mixer not found");
        }
    }

    @Override
    public void setMixerStreamConstraints(MixerConstraintsAgentFilter filter) throws AgentNotFoundException, StreamNotFoundException {
        List<MixerAgent> mixerAgents = WebRtcAgentManager.getInstance().findAgents(filter);
        if (!mixerAgents.isEmpty()) {
            MixerAgent mixer = mixerAgents.get(0);
            // streamPattern takes precedence over streamsQuery. When both are null the mixer is
            // left unchanged and no error is raised.
            if (filter.getStreamPattern() != null) {
                mixer.setStreamVolume(filter.getStreamPattern(), filter.getAudioLevel(), filter.getVideoMuted());
            } else if (filter.getStreamsQuery() != null) {
                mixer.setStreamsVolume(filter.getStreamsQuery(), filter.getAudioLevel(), filter.getVideoMuted());
            }
        } else {
            throw new AgentNotFoundException("Mixer not found");
        }
    }

    @Override
    public void removeStreamFromMixer(AgentFilter agentFilter) throws StreamNotFoundException, AgentNotFoundException {
        // Only the first matching mixer is changed. A missing mixer is AgentNotFoundException.
        List<MixerAgent> mixerAgents = WebRtcAgentManager.getInstance().findAgents(agentFilter);
        if (!mixerAgents.isEmpty()) {
            log.info("Removing stream from mixer");
            MixerAgent mixer = mixerAgents.get(0);
            mixer.removeStream(agentFilter.getRemoteStreamName());
        } else {
            throw new AgentNotFoundException("Mixer not found");
        }
    }

    @Override
    public List<ICDNNodeInfo> getCDNNodes() {
        // The CDN methods below pass through to the CdnService singleton. Any
        // NodeNotFoundException comes from CdnService itself.
        return CdnService.getInstance().getNodes();
    }

    @Override
    public void removeCDNNode(String node) throws NodeNotFoundException {
        CdnService.getInstance().removeNode(node);
    }

    @Override
    public void resetInboundConnection(String stream) throws NodeNotFoundException {
        CdnService.getInstance().resetInboundConnection(stream);
    }

    @Override
    public void resetOutboundConnection(String stream) throws NodeNotFoundException {
        CdnService.getInstance().resetOutboundConnection(stream);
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
    public Map<String, List<String>> getCDNStreamRoutes(String stream) {
        return CdnService.getInstance().getStreamRoutes(stream);
    }

    @Override
    public boolean addCDNAclEntries(String stream, Set<String> entries) throws StreamNotFoundException {
        // Adding ACL entries requires the stream to be published on this node. Removal and lookup
        // below have no such check.
        MediaSession pcs = SessionManager.getInstance().findPublishedByStreamName(stream);
        if (pcs == null) throw new StreamNotFoundException("Stream not found");
        return CdnService.getInstance().addAclEntries(stream, entries);
    }

    @Override
    public boolean removeCDNAclEntries(String stream, Set<String> entries) {
        return CdnService.getInstance().removeAclEntries(stream, entries);
    }

    @Override
    public boolean removeCDNAcl(String stream) {
        return CdnService.getInstance().removeAcl(stream);
    }

    @Override
    public Set<String> getAclEntries(String stream) {
        return CdnService.getInstance().getAclEntries(stream);
    }

    @Override
    public Map<String, IStreamProfile> getCDNProfiles() {
        return CdnService.getInstance().getProfiles();
    }

    @Override
    public void addCDNProfile(String profileName, IStreamProfile config) throws ProfileAlreadyExistException {
        // Rethrows the profile exceptions from CdnService unchanged, so callers see the service's
        // own message.
        try {
            CdnService.getInstance().addProfile(profileName, config);
        } catch (ProfileAlreadyExistException e) {
            throw e;
        }

    }

    @Override
    public void removeCDNProfile(String profileName) throws ProfileDoesNotExistException, ProfileInUseException {
        try {
            CdnService.getInstance().removeProfile(profileName);
        } catch (ProfileDoesNotExistException e) {
            throw e;
        } catch (ProfileInUseException e) {
            throw e;
        }
    }

    @Override
    public void modifyCDNProfile(String profileName, IStreamProfile config) throws ProfileDoesNotExistException, ProfileInUseException {
        try {
            CdnService.getInstance().modifyProfile(profileName, config);
        } catch (ProfileDoesNotExistException e) {
            throw e;
        } catch (ProfileInUseException e) {
            throw e;
        }
    }

    @Override
    public void enforceCDNNodeState(CDNNodeState state) {
        // The requested state is applied through CdnService.setState, whatever the node's current
        // state.
        CdnService.getInstance().setState(state);
    }

    @Override
    public CDNNodeState getCDNNodeState() {
        return CdnService.getInstance().getCurrentState();
    }

    @Override
    public Map<String, List<StreamInfo>> getCDNQualityInfo(String name, String host) throws AgentNotFoundException, URISyntaxException {
        Map<String, List<StreamInfo>> out = new HashMap<>();
        // Only WebSocket pull agents are considered. A URI without a host yields a null host key,
        // and an agent whose local session is absent is skipped.
        List<AgentFilter> agents = getPullAgents(PullAgentType.WS);
        // Results are grouped by host. For example, two matching agents pulling from host a and
        // one from host b give {a: [q1, q2], b: [q3]}. A null host or name argument disables that
        // filter.
        for (AgentFilter filter : agents) {
            MediaSession ms = SessionManager.getInstance().getSession(filter.getLocalMediaSessionId());
            // A malformed agent URI stops the whole request with URISyntaxException.
            String h = new URI(filter.getUri()).getHost();
            if ((host != null && !host.equals(h)) || (name != null && !name.equals(filter.getLocalStreamName()))) {
                continue;
            }
            if (ms == null) {
                continue;
            }
            if (out.get(h) == null) {
                out.put(h, new ArrayList<>());
            }
            out.get(h).add(ms.getStreamQualityInfo());
        }
        // Throws when no agent passed the filters, including when every match lacked a local
        // session.
        if (out.size() == 0) {
            throw new AgentNotFoundException();
        }
        return out;
    }

    @Override
    public void enableLogging(String rtmpSessionId, String level) throws ClientNotFoundException {
        Collection<WCSClient> wcsClients = WCSClients.getInstance().list();
        for (WCSClient client : wcsClients) {
            // Clients are matched by their connection's session id. log4j's single-argument
            // Level.toLevel falls back to DEBUG for an unrecognised name, unlike
            // setLogLevelForConnection, which ignores unknown names.
            if (client.getConnection().getSessionId().equals(rtmpSessionId)) {
                client.setLoggerLevel(Level.toLevel(level.toUpperCase()));
                return;
            }
        }
        throw new ClientNotFoundException("Client not found by sessionId " + rtmpSessionId);
    }

    @Override
    public void disableLogging(String rtmpSessionId) throws ClientNotFoundException {
        Collection<WCSClient> wcsClients = WCSClients.getInstance().list();
        for (WCSClient client : wcsClients) {
            if (client.getConnection().getSessionId().equals(rtmpSessionId)) {
                // Turning logging off sets the client's level to OFF rather than resetting it to a
                // default.
                client.setLoggerLevel(Level.toLevel("OFF"));
                return;
            }
        }
        throw new ClientNotFoundException("Client not found by sessionId " + rtmpSessionId);
    }

    @Override
    public Set<ISettingModel> getNodeSettings() {
        // The TreeSet orders settings by name. Its comparator treats settings with the same name
        // as equal, so only one of them is kept. The LinkedHashSet copy keeps that sorted order
        // for the caller.
        Set<ISettingModel> res = new TreeSet<ISettingModel>(Comparator.comparing(ISettingModel::getName));
        Collection<Setting> settings = Settings.getSettings();
        for (Setting st : settings) {
            res.add(st.toModel());
        }
        return new LinkedHashSet<ISettingModel>(res);
    }

    @Override
    public ISettingModel getNodeSetting(String name) {
        Setting st = Settings.getSetting(name);
        // Null, not an exception, when no setting has this name.
        return st != null ? st.toModel() : null;
    }

    @Override
    public boolean updateNodeSetting(ISettingModel setting) throws IOException {
        Setting st = Settings.getSetting(setting.getName());
        if (st != null) {
            // Settings are persisted only when setValue reports a change. An unknown name returns
            // false and writes nothing.
            boolean updated = st.setValue(setting.getNewValue(), false);
            if (updated) {
                saveNodeSettings();
            }
            return updated;
        } else return false;
    }

    @Override
    public Collection<ISettingModel> saveNodeSettings() throws IOException {
        // Returns the settings that SettingsLoader reports as saved, as models.
        return SettingsLoader.saveSettings().stream().map(Setting::toModel).collect(Collectors.toList());
    }

    @Override
    public boolean reloadNodeSettings() {
        // Current values are cleared before the loader runs, so the reload starts from a reset
        // state.
        Settings.resetSettings();
        return SettingsLoader.reloadSettings(false);
    }

    @Override
    public void activate(String licenseKey) throws ActivationException {
        log.debug("activate");
        // Activation and deactivation errors come straight from the server's license manager.
        Server.licenseManager.activate(licenseKey);

    }

    @Override
    public void deactivate() throws DeactivationException {
        log.debug("deactivate");
        Server.licenseManager.deactivate();
    }

    @Override
    public ILicenseDetails licenseDetails() {
        log.debug("licenseDetails");
        ActivationData data = Server.licenseManager.getActivationData();
        // With no activation data the method fails with IllegalStateException instead of returning
        // empty details.
        if (data == null) {
            throw new IllegalStateException("No valid license found: the server is not activated");
        }
        return licenseDetails(data);
    }

    @Override
    public boolean checkLicense() throws LicenseCheckException {
        log.debug("licenseExists");
        // A node without an activated license fails before check() runs. true is returned only
        // when check() completes without throwing.
        if (!Server.licenseManager.isLicenseActivated()) {
            throw new NoValidLicenseFound();
        }
        Server.licenseManager.check();
        return true;
    }

    private ILicenseDetails licenseDetails(ActivationData data) {
        log.debug("licenseDetails " + data);
        // Copies expiration date, license type and license number into a LicenseDetails transfer
        // object.
        LicenseDetails details = new LicenseDetails();
        details.setExpirationDate(data.getExpirationDate());
        details.setLicenseType(data.getLicenseType());
        details.setLicenseNumber(data.getLicenseNumber());
        return details;
    }

    @Override
    public boolean isLicenseActivated() {
        ILicenseManager licenseManager = Server.licenseManager;
        // A node without a license manager counts as activated.
        return licenseManager == null || licenseManager.isLicenseActivated();
    }
    @Override
    public String printPublishSessions() {
        // Returns SessionManager's description of all sessions. printSubscribeSessions gives the
        // same text.
        return SessionManager.getInstance().describeSessions();
    }

    @Override
    public String printSubscribeSessions() {
        return SessionManager.getInstance().describeSessions();
    }

    @Override
    public String getClientIdForMediaSession(String mediaSessionId) throws SessionNotFoundException {
        // Walks from media session to media client to WCS client to connection. Each missing link
        // raises its own exception and message.
        MediaSession mediaSession = findMediaSession(mediaSessionId);
        if (mediaSession == null) {
            throw new SessionNotFoundException();
        }
        MediaClient mediaClient = mediaSession.getMediaClient();
        if (mediaClient == null) {
            throw new ClientNotFoundException("Failed to find media client");
        }
        WCSClient wcsClient = mediaClient.getWCSClient();
        if (wcsClient == null) {
            throw new ClientNotFoundException("Failed to find WCS client");
        }
        return wcsClient.getConnection().getSessionId();
    }

    @Override
    public void removePublishSession(String sessionId) {
        // Publish and subscribe sessions are removed through the same SessionManager call.
        SessionManager.getInstance().removeSession(sessionId);
    }

    @Override
    public void removeSubscribeSession(String sessionId) {
        SessionManager.getInstance().removeSession(sessionId);
    }

    @Override
    public void stopMediaSession(String mediaSessionId) throws SessionNotFoundException {
        MediaSession mediaSession = findMediaSession(mediaSessionId);
        if (mediaSession == null) {
            throw new SessionNotFoundException();
        }
        // The session itself performs the stop. An unknown id is SessionNotFoundException.
        mediaSession.stop();
    }

    @Override
    public void shrinkBufferProviderPools() {
        // Pools are shrunk through a static call on the native decoder, so the effect is
        // process-wide.
        FFDecoderNative.shrinkBufferProviderPools();
    }

    @Override
    public void connectionDebugAdd(String sessionId) {
        // Debugging is switched on and off per connection session id through SessionDebugService.
        // Cleanup disables it for every session.
        SessionDebugService.getInstance().enable(sessionId);
    }

    @Override
    public boolean connectionDebugRemove(String sessionId) {
        return SessionDebugService.getInstance().disable(sessionId);
    }

    @Override
    public void connectionDebugCleanup() {
        SessionDebugService.getInstance().disableAll();
    }

    @Override
    public List<String> getConnectionDebugList() {
        return SessionDebugService.getInstance().getEnabledSessions();
    }

    @Override
    public Map<String, Map<String, String>> getHLSProviders() {
        // One entry per provider, keyed by stream name, so a later provider with the same name
        // replaces an earlier one. Every value is text. handler, writer and writerStarted are null
        // when the provider has no handler or writer.
        List<HLSStreamProvider> providers = HLSStreamManager.getInstance().getProviders();
        Map<String, Map<String, String>> out = new HashMap<>();
        for (HLSStreamProvider p : providers) {
            Map<String, String> data = new HashMap<>();
            data.put("state", p.getState().toString());
            data.put("streamStatus", p.getStream2().getStatus().toString());
            data.put("handler", p.getWcs4Handler() != null ? p.getWcs4Handler().toString() : null);
            data.put("writer", p.getHlsWriter() != null ? p.getHlsWriter().getName() : null);
            data.put("writerStarted", p.getHlsWriter() != null ?
                    String.valueOf(p.getHlsWriter().isStarted()) : null);
            data.put("waitingSize", String.valueOf(p.getSessionId()));
            out.put(p.getStreamName(), data);
        }
        return out;
    }

    @Override
    public void restartFREPNetwork() {
        // The FREP methods below pass through to the FrepService singleton.
        FrepService.getInstance().flush();
    }

    @Override
    public String getFREPNetworkState() {
        return FrepService.getInstance().getStatus();
    }

    @Override
    public List<String> getFREPSessions() {
        return FrepService.getInstance().getEvents();
    }

    @Override
    public boolean disconnectFREPSession(String sessionId) {
        // Returns FrepService.containsEvent for the id; this method calls nothing else.
        return FrepService.getInstance().containsEvent(sessionId);
    }
    /**
     * Starts video dumper for a published stream
     * @param streamId id of a published stream
     */
    @Override
    public void startVideoDumper(String streamId) throws StreamNotFoundException {
        MediaSession session = SessionManager.getInstance().getSession(streamId);
        // The session must exist and be in publishing status. The dumper starts only when the
        // stream is also published; otherwise the call returns without effect.
        if (session == null || !session.getStream().isPublishingStatus()) {
            throw new StreamNotFoundException("Publish stream not found, id " + streamId);
        } else if (session.getStream().isPublished()) {
            session.getMediaClient().startVideoDumper();
        }
    }

    /**
     * Stops video dumper for stream
     * @param streamId id of the publish or subscribe stream
     */
    @Override
    public void stopVideoDumper(String streamId) throws StreamNotFoundException {
        MediaSession session = SessionManager.getInstance().getSession(streamId);
        if (session == null) {
            throw new StreamNotFoundException("Stream not found");
        }
        // Works for any existing session, publisher or subscriber, and stops the dumper on its
        // media client.
        session.getMediaClient().stopVideoDumper();
    }

    @Override
    public Room getRoom(String id) {
        // Rooms are looked up through RouteManager by route id.
        return RouteManager.getInstance().getRoute(id);
    }

    private MediaSession findMediaSession(String mediaSessionId) {
        // Null for an unknown id. Both callers turn that into SessionNotFoundException.
        return SessionManager.getInstance().getSession(mediaSessionId);
    }

    private static boolean isInsideDirectory(File file, File dir) {
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison. For example,
            // dir /data/snap and file /data/snap/../etc give /data/etc, which does not start with
            // "/data/snap/", so the result is false.
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // A trailing separator is appended so that /data/snapshots/x is not accepted for dir
            // /data/snap. The directory itself also returns false. An IOException from resolving
            // either path gives false.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean validateSipLogin(String login) {
        // A login passes only if it contains no URI reserved character (: / ? # [ ] @ ! $ & ' ( )
        // * + , ; =) and no whitespace. For example, "user1" passes and "user1@host" fails.
        return !login.matches(".*[:/?#\\[\\]@!$&'()*+,;=\\s].*");
    }
}
