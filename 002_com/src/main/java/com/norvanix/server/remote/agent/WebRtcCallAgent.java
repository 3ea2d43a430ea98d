/*
 * Relays calls for one SIP login over a WebSocket session to a remote server, building a local
 * media session for each call and exchanging SDP through named messages. The constructor opens the
 * session through the shared WsClientHolder and installs a listener. connect() then starts the
 * session, the listener sends a "connection" greeting once connected, and a "getVersion" message
 * moves the agent from NEW to CONNECTED. Outgoing calls start in createOutgoingCall, which creates
 * the local offer and sends "call". Incoming calls need "setRemoteSDP" before
 * "notifyIncomingCall", which builds the answer and sends "answer". Call sessions are shared
 * between caller threads and WebSocket callbacks in a map keyed by call id, and "finish" or a
 * transition to FAILED or STOPPED stops their media.
 */
package com.norvanix.server.remote.agent;

import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.sdk.client.FlashStreamingMediaClient;
import com.norvanix.sdk.client.StreamingMediaClient;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.IWCSCallAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.WCSCallAgentFilter;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.port.PortException;
import com.norvanix.server.remote.webrtc.AgentException;
import com.norvanix.server.remote.wsclient.WsClientHolder;
import com.norvanix.server.remote.wsclient.WsPingMessage;
import com.norvanix.server.ws.client.ConnectionListener;
import com.norvanix.server.ws.client.Session;
import com.norvanix.server.ws.client.WsState;
import com.norvanix.server.ws.json.JsonUtil;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionFactory;
import com.norvanix.media.session2.AnswerDescriptionConfig;
import com.norvanix.media.session2.MediaDescriptionConfig;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.sip.SipUserAgent;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sdp.SessionDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Call agent that relays WebRTC calls through a WebSocket connection to a remote server
 */
public class WebRtcCallAgent implements IClient {
    private static final Logger log = LoggerFactory.getLogger("WCSCallAgent");
    private static final JsonUtil jsonMapper = JsonUtil.getInstance();

    /**
     * One entry per call id. An entry created from "setRemoteSDP" alone holds only the call id and
     * the remote SDP, with no media session until "notifyIncomingCall" sets one up.
     */
    private final ConcurrentHashMap<String, CallSession> callSessions                  = new ConcurrentHashMap<>();
    private final List<CallEventListener>                listeners                     = new LinkedList<>();
    private final Connection                             connection;
    private final Session                                wsConnection;
    private final CallRole                               role;
    /**
     * Random for each agent, so each agent reports a distinct id through getClientId to the media
     * clients bound to it.
     */
    protected final String clientId = UUID.randomUUID().toString();
    /**
     * Changed only through transitionTo: NEW until the server sends "getVersion", then CONNECTED,
     * and finally FAILED or STOPPED.
     */
    private AgentState state = AgentState.NEW;

    public WebRtcCallAgent(Connection connection, CallRole callRole, CallEventListener eventListener) throws PortException, URISyntaxException {
        log.info("create new agent instance");
        this.connection = connection;
        this.role = callRole;
        this.listeners.add(eventListener);
        // Without "urlServer" the default URI is used; a malformed value throws URISyntaxException
        // out of the constructor, which createAgent turns into null.
        URI uri = new URI(connection.getCustomAsString("urlServer", "ws://0.0.0.0"));

        // The listener is attached here, before connect() calls wsConnection.connect(), so the
        // state changes that call causes reach it.
        wsConnection = WsClientHolder.getInstance().connect(uri);
        wsConnection.addListener(new ConnectionListener<WsPingMessage>() {

            @Override
            public void onStateChange(Session session, WsState state) {
                try {
                    switch (state) {
                        case CONNECTED:
                            // The greeting carries the whole Connection as its single data
                            // element, so the server learns which login this session serves.
                            WsPingMessage helloMessage = new WsPingMessage();
                            helloMessage.setMessage("connection");
                            helloMessage.setData(Lists.newArrayList(connection));
                            session.send(helloMessage);
                            break;
                        case DISCONNECTED:
                        // Losing the socket counts as failure: transitionTo(FAILED) disconnects,
                        // unregisters the agent and stops every live media session, and repeats
                        // none of that if the agent is already FAILED or STOPPED.
                        case FAILED:
                            transitionTo(AgentState.FAILED);
                            break;
                    }
                } catch (AgentException e) {
                    log.error("Failed ", e);
                }


            }


            @Override
            public void onMessage(WsPingMessage wsPingMessage) {
                // The data layout is [callId, sdp]. For a known call the SDP is applied to its
                // existing media session; for an unknown id a placeholder session is stored, which
                // a later "notifyIncomingCall" turns into an incoming call.
                if ("setRemoteSDP".equals(wsPingMessage.getMessage())) {
                    String callId = wsPingMessage.getData().get(0).toString();
                    String remoteSdp = wsPingMessage.getData().get(1).toString();

                    CallSession callSession = callSessions.get(callId);
                    log.info("Remote sdp for call " + callSession + " sdp " + remoteSdp);
                    if (callSession != null) {
                        callSession.remoteSdp = remoteSdp;
                        try {
                            callSession.mediaSession.setRemoteSDP(remoteSdp, true, false);
                        } catch (Exception e) {
                            log.error("Failed to set remote sdp", e);
                            // A bad remote SDP stops the whole agent, not just this call, because
                            // shutdown() ends every session.
                            shutdown();
                            return;
                        }
                    } else {
                        CallSession cs = new CallSession();
                        cs.remoteSdp = remoteSdp;
                        cs.call = new Call();
                        cs.call.setCallId(callId);
                        callSessions.put(callId, cs);
                    }



                } else if ("talk".equals(wsPingMessage.getMessage())) {
                    // Data element 0 is a map converted into a Call. Only its status is copied
                    // onto the stored call, and unknown call ids are ignored.
                    CallArguments args = new CallArguments(wsPingMessage.getData());
                    Call call = jsonMapper.fromMap(args.getArgumentAsMap(0), Call.class);
                    CallSession callSession = callSessions.get(call.getCallId());
                    if (callSession != null) {
                        callSession.call.setStatus(call.getStatus());
                    }
                } else if ("finish".equals(wsPingMessage.getMessage())) {
                    CallArguments args = new CallArguments(wsPingMessage.getData());
                    Call call = jsonMapper.fromMap(args.getArgumentAsMap(0), Call.class);
                    // Stops the media if there is any (a placeholder has none) and forgets the
                    // session; this is the only place a single call's session is removed.
                    CallSession callSession = callSessions.get(call.getCallId());
                    if (callSession != null) {
                        callSession.call.setStatus(call.getStatus());
                        if (callSession.mediaSession != null) {
                            callSession.mediaSession.stop();
                        }
                        callSessions.remove(call.getCallId());
                    }

                } else if ("notifyIncomingCall".equals(wsPingMessage.getMessage())) {
                    CallArguments args = new CallArguments(wsPingMessage.getData());
                    Call call = jsonMapper.fromMap(args.getArgumentAsMap(0), Call.class);
                    // Requires the placeholder from an earlier "setRemoteSDP"; without it the
                    // notification is dropped and neither an answer nor a hangup is sent.
                    CallSession callSession  = callSessions.get(call.getCallId());

                    if (callSession != null) {
                        // The placeholder's Call is replaced by the full one from the server,
                        // while the stored remote SDP is kept for setupIncomingCall.
                        callSession.call = call;
                        try {
                            // setupIncomingCall writes the local answer SDP into the call, so the
                            // "answer" message carries it. Any failure sends "hangup" for the call
                            // instead, and the session stays in the map.
                            setupIncomingCall(callSession);
                            WsPingMessage message = new WsPingMessage();
                            message.setData(Lists.newArrayList(callSession.call));
                            message.setMessage("answer");
                            wsConnection.send(message);
                        } catch (Exception e) {
                            log.error("Failed to setup incoming call " + call, e);
                            WsPingMessage message = new WsPingMessage();
                            message.setData(Lists.newArrayList(call));
                            message.setMessage("hangup");
                            wsConnection.send(message);
                        }
                    }

                } else if ("getVersion".equals(wsPingMessage.getMessage())) {
                    try {
                        // Accepted only once, from NEW; a repeated "getVersion" throws inside
                        // transitionTo and is logged as an error.
                        transitionTo(AgentState.CONNECTED);
                    } catch (AgentException e) {
                        log.error(clientId + " Failed ", e);
                    }
                }
            }
        });
    }


    public void connect() throws Exception {
        // Only a NEW agent opens the socket; calling connect() again after CONNECTED, FAILED or
        // STOPPED does nothing.
        if (AgentState.NEW.equals(state)) {
            try {
                wsConnection.connect();
                log.info("connect");
            } catch (Exception e) {
                // Tears the agent down and unregisters it before the exception propagates to the
                // caller.
                shutdown();
                throw e;
            }

        }
    }

    /**
     * Transition from current state to new state
     *
     * @param state new state
     * @throws AgentException if the transition is not allowed
     */
    private void transitionTo(AgentState state) throws AgentException {
        // CONNECTED is allowed only from NEW, and any target other than CONNECTED, FAILED or
        // STOPPED throws. For FAILED and STOPPED the teardown runs only the first time. For
        // example, FAILED followed by STOPPED skips the disconnect and cleanup, but the final
        // setState still records STOPPED.
        log.info("Transition to state " + state);
        boolean changeState = true;
        switch (state) {
            case CONNECTED:
                if (AgentState.NEW.equals(this.state)) {
                    break;
                }
                throw new AgentException("Transition from " + this.state + " to " + AgentState.CONNECTED);
            case FAILED:
            case STOPPED:
                if (this.state.equals(AgentState.FAILED) || this.state.equals(AgentState.STOPPED)) {
                    changeState = false;
                }

                if (changeState) {
                    setState(state);
                    // The state is set before disconnecting, so a DISCONNECTED callback caused by
                    // this call finds the agent already terminal and repeats no teardown.
                    wsConnection.disconnect();
                    // Removes the entry by SIP login, the registry's key, so a new agent can be
                    // created for this login afterwards.
                    WebRtcAgentRegistry.getInstance().removeAgent(connection.getSipLogin());
                    for (CallSession session : callSessions.values()) {
                        // Sessions without media (placeholders) or with media already terminated
                        // are skipped; the map itself is not cleared.
                        if (session.mediaSession != null && !session.mediaSession.isTerminated()) {
                            session.mediaSession.stop();
                        }
                    }
                }
                break;
            default:
                throw new AgentException("Failed to transition to state " + state);
        }
        setState(state);
    }

    private void setState(AgentState state) {
        this.state = state;
        log.info("Agent " + getClientId() + " changed state to " + state);
    }


    /**
     * Builds the local offer for the call, stores its session under the call id and sends "call"
     * with the call, whose SDP now holds the offer. A call id already present is ignored, and if
     * building the media fails nothing is stored or sent.
     */
    public synchronized void createOutgoingCall(Call call) {

        if (callSessions.containsKey(call.getCallId())) {
            return;
        }
        try {
            CallSession callSession = createCallSession(call);
            // Stored before sending, so a "setRemoteSDP" reply for this call id finds the media
            // session instead of creating a placeholder.
            callSessions.put(call.getCallId(), callSession);
            log.info("new call " + call);
            WsPingMessage message = new WsPingMessage();
            message.setData(Lists.newArrayList(call));
            message.setMessage("call");
            wsConnection.send(message);
        } catch (Exception e) {
            log.error("Failed to setup outgoing media ", e);
        }
    }

    /**
     * Only asks the server to hang up; the session stays until the server's "finish" message stops
     * its media and removes it.
     */
    public synchronized void hangupCall(Call call) {
        if (!callSessions.containsKey(call.getCallId())) {
            return;
        }


        CallSession callSession = callSessions.get(call.getCallId());
        if (callSession != null) {
            WsPingMessage message = new WsPingMessage();
            message.setData(Lists.newArrayList(call));
            message.setMessage("hangup");
            wsConnection.send(message);
        }
    }




    /**
     * Answer side: builds a media session bound to this agent through a mock media client, applies
     * the stored remote SDP, then creates the local SDP. Each medium the call has mirrors the
     * direction read from the remote SDP, and a medium the call lacks is answered inactive.
     */
    private void setupIncomingCall(CallSession callSession) throws Exception {
        MockMediaClient mediaClient = new MockMediaClient(callSession.call.getCallId());
        mediaClient.setClientAndSendNotification(this);

        Codecs codecs = Codecs.create(callSession.call.getCallId(), true, CodecMode.SIP);

        StreamingMediaClient streamingMediaClient = new FlashStreamingMediaClient(mediaClient, false);

        MediaSession mediaSession = SessionFactory.createSessionWithFlags(callSession.call.getCallId(), streamingMediaClient, "WebRTC", true, true, false, new SipUserAgent(), codecs);
        streamingMediaClient.setMediaSession(mediaSession);

        // The remote SDP has to be applied before the audio and video directions below are read
        // from the media session and before createLocalSdp runs.
        mediaSession.setRemoteSDP(callSession.remoteSdp, false, false);

        AnswerDescriptionConfig audioDescription = null;
        if (callSession.call.getHasAudio()) {
            audioDescription = new AnswerDescriptionConfig(false, mediaSession.getAudioSession().getRemoteSdpState());
        } else {
            audioDescription = new AnswerDescriptionConfig(false, SdpDirection.inactive);
        }

        MediaDescriptionConfig videoDescription = null;
        if (callSession.call.getHasVideo()) {
            videoDescription = new MediaDescriptionConfig(false, mediaSession.getVideoSession().getRemoteSdpState());
        } else {
            videoDescription = new MediaDescriptionConfig(false, SdpDirection.inactive);
        }

        SessionDescription localSdp = mediaSession.createLocalSdp(audioDescription, videoDescription, null);
        // Written into the Call as well as the session, because the "answer" message sends the
        // Call.
        callSession.call.setSdp(localSdp.toString());

        callSession.mediaSession = mediaSession;
        callSession.sdp = localSdp.toString();
    }

    /**
     * Offer side: uses the same media setup as setupIncomingCall, but there is no remote SDP yet.
     * Each medium the call has is therefore offered as sendrecv, and a missing one as inactive.
     * The SDP is also written into the Call so that the "call" message carries it.
     */
    private CallSession createCallSession(Call call) throws Exception {
        MockMediaClient mediaClient = new MockMediaClient(call.getCallId());
        // Binds this agent as the mock media client's client through this class's IClient
        // implementation.
        mediaClient.setClientAndSendNotification(this);

        Codecs codecs = Codecs.create(call.getCallId(), true, CodecMode.SIP);

        StreamingMediaClient streamingMediaClient = new FlashStreamingMediaClient(mediaClient, false);

        MediaSession mediaSession = SessionFactory.createSessionWithFlags(call.getCallId(), streamingMediaClient, "WebRTC", true, true, false, new SipUserAgent(), codecs);
        streamingMediaClient.setMediaSession(mediaSession);

        AnswerDescriptionConfig audioDescription = null;
        if (call.getHasAudio()) {
            audioDescription = new AnswerDescriptionConfig(true, SdpDirection.sendrecv);
        } else {
            audioDescription = new AnswerDescriptionConfig(true, SdpDirection.inactive);
        }


        MediaDescriptionConfig videoDescription = null;
        if (call.getHasVideo()) {
            videoDescription = new MediaDescriptionConfig(true, SdpDirection.sendrecv);
        } else {
            videoDescription = new MediaDescriptionConfig(true, SdpDirection.inactive);
        }

        SessionDescription localSdp = mediaSession.createLocalSdp(audioDescription, videoDescription, null);
        call.setSdp(localSdp.toString());

        CallSession callSession = new CallSession();
        callSession.call = call;
        callSession.mediaSession = mediaSession;
        callSession.sdp = localSdp.toString();
        return callSession;
    }


    /**
     * IClient methods from here on serve the media clients bound to this agent. The calls and
     * setters ignore their input, and every getter except getClientId returns null.
     */
    @Override
    public void call(String url, Object... args) {
        // do nothing
    }

    @Override
    public void binaryCall(byte[] bytes) {
        //do nothing
    }

    @Override
    public String getClientIp() {
        return null;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public String getPageUrl() {
        return null;
    }

    @Override
    public void setClientId(String s) {
        //do nothing
    }

    @Override
    public String getInternalUrl() {
        return null;
    }

    @Override
    public void setPageUrl(String s) {
        //do nothing
    }

    @Override
    public void disconnect(int i, String s) {
        //do nothing
    }

    @Override
    public String getAppKey() {
        return null;
    }

    @Override
    public void setAppKey(String s) {
        //do nothing
    }

    @Override
    public Map<String, RestMethodConfig> getRestClientConfig() {
        return null;
    }

    @Override
    public void setRestClientConfig(Map<String, RestMethodConfig> map) {
        //do nothing
    }

    @Override
    public <T extends IContext> T injectRestContext(T t) {
        return null;
    }



    /**
     * Performs the same teardown as a socket failure but records STOPPED; on an agent that is
     * already FAILED or STOPPED it repeats no cleanup.
     */
    public void shutdown() {
        try {
            transitionTo(AgentState.STOPPED);
        } catch (AgentException e) {
            log.error("Failed to shutdown ", e);
        }
    }


    public Connection getConnection() {
        return connection;
    }

    /**
     * Takes a snapshot of the calls currently held, including placeholders from "setRemoteSDP",
     * paired with this agent's login and connection.
     */
    public IWCSCallAgentFilter getCallFilter() {

        List<Call> activeCalls = new ArrayList<>();
        for (CallSession callSession: callSessions.values()) {
            activeCalls.add(callSession.call);
        }
        return new WCSCallAgentFilter(connection.getSipLogin(), connection, activeCalls);
    }


    /**
     * Per-call state: mediaSession is null until local media is built, remoteSdp holds the peer's
     * SDP, and sdp holds the local offer or answer.
     */
    class CallSession {
        public MediaSession mediaSession;
        public Call call;
        public String remoteSdp;
        public String sdp;
    }
}
