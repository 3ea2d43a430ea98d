/*
 * Bridges a stream on the local media server with a stream on a remote server over a WebSocket
 * session, acting as publisher or subscriber. The constructor derives the remote stream name and
 * profile, obtains the session and registers a listener; init then opens the connection. After the
 * remote side answers the "connection" command, the agent registers itself locally. It publishes
 * or plays the local stream, and the local SDP arriving through call is sent to the remote host.
 * The remote SDP reply is then handed back to the local side. Every state change goes through
 * transitionTo under stateLock, and remote or local failures tear down both connections.
 */
package com.norvanix.server.remote.webrtc;

import com.norvanix.cdn.profile.IAudioStreamProfile;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.port.WcsPortManagerHolder;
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
import com.norvanix.server.remote.AgentState;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentInitException;
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.BaseAgent;
import com.norvanix.server.remote.wsclient.WsClientHolder;
import com.norvanix.server.remote.wsclient.WsPingMessage;
import com.norvanix.server.ws.client.ConnectionListener;
import com.norvanix.server.ws.client.Session;
import com.norvanix.server.ws.client.WsState;
import com.norvanix.server.ws.json.JsonUtil;
import com.norvanix.util.AmfConverter;
import com.google.common.collect.Lists;

import java.net.URISyntaxException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Агент
 */
public class WebRTCAgent extends BaseAgent {

    private static final Logger log = LoggerFactory.getLogger("WCSAgent");

    /**
     * Стрим к которому мы должны подконнетиться
     */
    private final Stream remoteStream;
    /**
     * Логика WebSocket соединения с удаленным хостом
     */
    private final Session wsConnection;
    /**
     * Состояние клиента
     */
    private AgentState state = AgentState.NEW;

    /**
     * Decides the direction of media: a SUBSCRIBER pulls from the remote host and publishes
     * locally, a PUBLISHER plays the local stream and pushes it to the remote host.
     */
    private final AgentRole role;

    /**
     * Sent as a custom connection property, but only when both it and clientAclPropertyName are
     * non-null.
     */
    private final String customValue;

    /**
     * Read once when the class loads; if the setting yields null, no custom value is ever attached
     * to the connection command.
     */
    private final static String clientAclPropertyName = Settings.CLIENT_ACL_PROPERTY_NAME.getValue();


    /**
     * @param role        Роль агента
     * @param customValue Значение Custom для API вызов метода connection
     */
    public WebRTCAgent(AgentFilter agentFilter,
                       AgentRole role,
                       AgentListener owner, String customValue) throws PortAllocationException, URISyntaxException {
        // uri, stream, local, profile, listeners, stateLock and uniqueIdPart used throughout are
        // inherited from BaseAgent, so the super call must run before any of them are read.
        super(agentFilter, WebRTCAgentStorage.getInstance());
        this.role = role;
        this.customValue = customValue;
        addListener(owner);

        String name = agentFilter.getRemoteStreamName();
        String path = uri.getPath();
        //не зная имя удаленного стрима, получаем его из урл
        if (path != null && name == null) {
            // With no name in the filter, the last path segment is used; for example "/live/cam1"
            // splits into "", "live", "cam1" and gives "cam1", while a path with fewer than two
            // pieces leaves the name null.
            String[] split = path.split("/");
            if (split.length > 2) {
                name = split[split.length - 1];
            } else if (split.length > 1) {
                name = split[split.length - 1];
            }

        }

        remoteStream = new Stream();
        remoteStream.setName(name);
        // The filter's profiles must be a VideoStreamProfileList or null, otherwise this cast
        // throws and the agent is not created.
        remoteStream.setProfiles((VideoStreamProfileList) agentFilter.getProfiles());

        if(remoteStream.getProfiles() != null && !remoteStream.getProfiles().isEmpty() ) {
            // Only the first profile sets the remote stream's width and height; later profiles are
            // carried along but not used for size.
            VideoStreamProfile profile = remoteStream.getProfiles().get(0);
            remoteStream.setWidth(profile.getWidth());
            remoteStream.setHeight(profile.getHeight());
        }

        if (Settings.WCS_AGENT_FORCE_VIDEO_ORIENTATION.getValue()) {
            // The forced video orientation extension is set on both the remote and the local
            // stream so the two sides negotiate it alike.
            remoteStream.setCvoExtension(true);
            stream.setCvoExtension(true);
        }

        // Получить соединение
        WsClientHolder client = WsClientHolder.getInstance();
        // The session is only obtained here; the socket is opened later by connectIfNew, after the
        // listener below is registered.
        wsConnection = client.connect(uri);
        // Обработчики событий от удаленного сайта
        ConnectionListener connectionListener = new ConnectionListener<WsPingMessage>() {

            @Override
            public void onMessage(WsPingMessage message) {
                // получен ответ от удаленного сервера на команду setRemoteSDP
                if ("setRemoteSDP".equals(message.getMessage())) {
                    // The remote SDP is the second element of the reply data, index 1.
                    String remoteSdp = message.getData().get(1).toString();
                    if (log.isDebugEnabled()) {
                        log.debug(uniqueIdPart + " Remote host sdp " + remoteSdp);
                    }
                    stream.setSdp(remoteSdp);
                    try {
                        // Moving to PROCESSED_REMOTE hands this SDP to the local side, completing
                        // the exchange.
                        transitionTo(AgentState.PROCESSED_REMOTE);
                    } catch (AgentException e) {
                        log.error(uniqueIdPart + " Failed ", e);
                    }
                }
                else if ("getVersion".equals(message.getMessage())) {
                    try {
                        // The getVersion reply is what moves the agent from NEW to CONNECTED; from
                        // any other state transitionTo throws and the error is only logged.
                        transitionTo(AgentState.CONNECTED);
                    } catch (AgentException e) {
                        log.error(uniqueIdPart + " Failed ", e);
                    }
                } // нотификации о изменении статуса
                else if ("notifyStreamEvent".equals(message.getMessage())) {
                    CallArguments arguments = new CallArguments(message.getData());
                    StreamEvent streamEvent = JsonUtil.getInstance().fromMap(arguments.getArgumentAsMap(0), StreamEvent.class);
                    // The remote event is relabelled with the local media session id before being
                    // forwarded, so local consumers see it as belonging to the local stream.
                    streamEvent.setMediaSessionId(stream.getMediaSessionId());
                    local.sendStreamEvent(WebRTCAgent.this, streamEvent);
                    // нотификации об ошибке публикации или воспроизведении
                } else if ("notifyStreamStatusEvent".equals(message.getMessage())) {
                    CallArguments arguments = new CallArguments(message.getData());
                    Stream stream1 = JsonUtil.getInstance().fromMap(arguments.getArgumentAsMap(0), Stream.class);
                    // Audio and video state of the remote stream are mirrored onto the local
                    // stream on every status event, whatever the status.
                    stream.setAudioState(stream1.getAudioState());
                    stream.setVideoState(stream1.getVideoState());

                    if (StreamStatus.FAILED.equals(stream1.getStatus())) {
                        //Завершать агент при возникновении ошибки на удаленном хосте
                        try {
                            transitionTo(AgentState.FAILED);
                        } catch (AgentException e) {
                            log.error(uniqueIdPart + " Failed ", e);
                        }
                        //завершать агент при остановке паблиша/плея на удаленном WCS хосте
                    } else if (StreamStatus.STOPPED.equals(stream1.getStatus()) ||
                            StreamStatus.UNPUBLISHED.equals(stream1.getStatus())) {
                        // A remote stop or unpublish does not change state directly; it closes the
                        // WebSocket, and the agent stops through the session's state reporting.
                        wsConnection.disconnect();
                    }
                } else if ("outboundVideoRate".equals(message.getMessage())) {
                    MediaSession session = SessionManager.getInstance().getSession(stream.getMediaSessionId());
                    CallArguments arguments = new CallArguments(message.getData());
                    VideoRateStat stat = JsonUtil.getInstance().fromMap(arguments.getArgumentAsMap(0), VideoRateStat.class);
                    // The remote host's measured outbound video rate is fed to the local media
                    // session as its send bitrate statistic.
                    session.receivedSendBitrateStat(stat.getVideoRate());
                }
            }

            @Override
            public void onStateChange(Session session, WsState state) {
                try {
                    // Only DISCONNECTED, FAILED and CONNECTED are handled; any other WebSocket
                    // state is ignored.
                    switch (state) {

                        case DISCONNECTED:
                            transitionTo(AgentState.STOPPED);
                            break;
                        case FAILED:
                            //Обработать ошибку создания агента (когда не смогли подключиться к удаленному host)
                            transitionTo(AgentState.FAILED);
                            break;
                        case CONNECTED:
                            Connection connection = new Connection();
                            // The handshake uses app key "defaultApp" with WebRTC as the only
                            // media provider.
                            connection.setAppKey("defaultApp");
                            connection.setMediaProviders(Lists.newArrayList("WebRTC"));
                            // Add custom connection value
                            if (clientAclPropertyName != null && customValue != null) {
                                connection.setCustom(clientAclPropertyName, customValue);
                            }
                            //выслать команду на удаленный сервер
                            WsPingMessage message = new WsPingMessage();
                            message.setMessage("connection");
                            message.setData(Lists.newArrayList(connection));
                            session.send(message);
                            break;
                    }
                } catch (AgentException e) {
                    log.error(uniqueIdPart + " Failed ", e);
                }
            }
        };
        wsConnection.addListener(connectionListener);

        this.setName("WCS-AGENT-" + getClientId());
        //check for activity and drop agent if no activity during timeout * cool off period
        configureActivity(Settings.WCS_ACTIVITY_TIMER_TIMEOUT.getValue(), (Settings.WCS_ACTIVITY_TIMER_TIMEOUT.getValue() * Settings.WCS_ACTIVITY_TIMER_COOL_OFF_PERIOD.getValue()));
    }

    @Override
    public void play() {

    }


    /**
     * Открыть соединение если не установлено
     */
    private void connectIfNew() throws Exception {
        // Only a NEW agent opens the connection, so a second init does not reconnect.
        if (AgentState.NEW.equals(getAgentState())) {
            try {
                wsConnection.connect(listeningPort);
            } catch (Exception e) {
                //ошибка подключения
                shutdown();
                // On a connection error the agent is shut down first, then the exception is
                // rethrown for init to wrap in AgentInitException.
                throw e;
            }
        }
    }

    /**
     * Перейти в следующее состояние
     *
     * @param newState новое состояние
     * @throws AgentException если переход в это состояние невозможен
     */
    private void transitionTo(AgentState newState) throws AgentException {
        // The WebSocket listener thread and local calls both drive transitions, so the check of
        // the current state and the change are done under one lock.
        synchronized (stateLock) {
            AgentState currentState = getAgentState();
            switch (newState) {
                case CONNECTED:
                    if (AgentState.NEW.equals(currentState)) {
                        // CONNECTED is accepted only from NEW; a duplicate getVersion reply
                        // therefore throws instead of registering the connection twice.
                        changeState(newState);

                        //устанавливаем настройки
                        stream.setMediaProvider("WebRTC");
                        // Each connect gives the local stream a fresh random media session id,
                        // which later tags forwarded stream events.
                        stream.setMediaSessionId(UUID.randomUUID().toString());

                        //публикуем коннешен
                        Connection connection = new Connection();
                        connection.setMediaProviders(Lists.newArrayList("WebRTC"));
                        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
                        local.connection(WebRTCAgent.this, connection);
                        //публикуем стрим
                        if (AgentRole.SUBSCRIBER.equals(getRole())) {
                            stream.setPublished(true);
                            stream.setMediaType("pull");
                            stream.setProfiles(remoteStream.getProfiles());
                            local.publishStream(this, stream);
                        } else { // PUBLISHER
                            stream.setPublished(false);
                            stream.setProfiles(remoteStream.getProfiles());
                            stream.setMediaType("push");
                            local.playStream(this, stream);
                        }

                    } else
                        throw new AgentException("Transition from " + currentState + " to " + AgentState.CONNECTED);
                    break;
                // PROCESSED_LOCAL does not check the current state, so any local setRemoteSDP call
                // re-sends the offer.
                case PROCESSED_LOCAL:
                    changeState(newState);

                    //представить создателя агента в виде удаленного стрима
                    remoteStream.setMediaProvider("WebRTC");
                    // The remote stream gets its own random session id, separate from the local
                    // one.
                    remoteStream.setMediaSessionId(UUID.randomUUID().toString());
                    remoteStream.setHasAudio(true);
                    remoteStream.setHasVideo(true);
                    remoteStream.setStatus(StreamStatus.PENDING);

                    if (AgentRole.PUBLISHER.equals(getRole())) {
                        remoteStream.setPublished(true);
                        remoteStream.setMediaType("push");

                    } else { // SUBSCRIBER
                        //если подписчик то здесь добавляем настройки исходящего стрима
                        applyProfile(remoteStream);
                        remoteStream.setMediaType("pull");

                    }

                    //изготавливаем новую команд с нашим SDP
                    WsPingMessage message = new WsPingMessage();
                    message.setData(Lists.newArrayList(remoteStream));
                    if (AgentRole.SUBSCRIBER.equals(getRole())) {
                        message.setMessage("playStream");
                    } else { // PUBLISHER
                        message.setMessage("publishStream");
                    }
                    // remoteStream now carries the local SDP stored by call, so this command is
                    // the offer to the remote host.
                    wsConnection.send(message);
                    break;
                case PROCESSED_REMOTE:
                    changeState(newState);
                    // завершен обмен SDP, инициируем подключение
                    local.setRemoteSDP(this, stream);
                    break;
                case FAILED:
                    // A second FAILED is ignored, so shutdown and the failure notification happen
                    // once.
                    if (!currentState.equals(AgentState.FAILED)) {
                        if (AgentState.NEW.equals(getAgentState())) {
                            log.warn("Agent " + uri + "  was not initialized, shutdown it.");
                            // An agent failing while still NEW only gets its listening port
                            // released here, before the full teardown below.
                            this.shutdownInternal();
                        }
                        changeState(newState);
                        disconnectAll();
                        String remoteHostError = remoteStream.getInfo();
                        // The remote stream's info text is used as the failure reason when
                        // present, otherwise "FAILED".
                        if (remoteHostError == null) remoteHostError = "FAILED";
                        notifyPlayFailed(remoteHostError);
                    }
                    break;
                case STOPPED:
                    // FAILED and STOPPED are both final for this branch, so repeated shutdown
                    // calls and the disconnect following a failure do nothing.
                    if (!currentState.equals(AgentState.FAILED) && !currentState.equals(AgentState.STOPPED)) {
                        changeState(newState);
                        disconnectAll();
                    }
                    break;
                default:
                    // NEW and any other unhandled target state cannot be requested.
                    throw new AgentException("Failed to transition to state " + newState);
            }
        }
    }

    private void disconnectAll() {
        // BaseAgent's shutdown runs first; errors from closing the local handler and the WebSocket
        // are logged and not rethrown, so callers of transitionTo never see them.
        super.shutdown();
        try {
            //у нас только 2 коннешена
            local.disconnect(this, "");
            wsConnection.disconnect();
        } catch (Exception e) {
            log.error(uniqueIdPart + " Failed to disconnect handlers", e);
        }
    }

    /**
     * Called only from transitionTo while stateLock is held, which is why it does not lock itself.
     */
    private void changeState(AgentState newState) {
        this.state = newState;
        log.info("Agent " + getClientId() + " changed state to " + this.state);
    }


    @Override
    protected boolean isReadyToPlay() {
        return readyToPlay;
    }

    @Override
    protected boolean doSessionRefresh() {
        // This agent performs no session refresh.
        return false;
    }

    @Override
    protected void shutdownInternal() {
        // Returns the port taken by allocatePort to the same port manager.
        WcsPortManagerHolder.getPortManager().release(listeningPort);
    }

    @Override
    protected long keepAliveSent() {
        // The keep-alive time is taken from the WebSocket's last activity, so traffic on that
        // connection keeps the agent alive.
        return this.wsConnection.getLastActivityTime();
    }

    @Override
    protected int allocatePort() throws PortAllocationException {
        return WcsPortManagerHolder.getPortManager().allocate();
    }

    /**
     * Разрушает агента и убирает его из хранилища
     */
    @Override
    public void shutdown() {
        // Shutting down is a transition to STOPPED; an agent already FAILED or STOPPED is left as
        // is.
        try {
            transitionTo(AgentState.STOPPED);
        } catch (AgentException e) {
            log.error(uniqueIdPart + " Failed to shutdown ", e);
        }
    }


    /**
     * Матчится с фильтром
     *
     * @param filter фильтр, <code>null</code> подходит всем
     * @return true если агент подходит под фильтр
     */
    @Override
    public boolean matchesByFilter(IAgentFilter filter) {
        if (filter == null) {
            return true;
        }
        if (!(filter instanceof AgentFilter)) {
            return false;
        }
        AgentFilter agentFilter = (AgentFilter) filter;

        // Each null filter field acts as a wildcard; status compares case-insensitively with the
        // state name (filter "failed" matches FAILED), while URI and stream names must match
        // exactly.
        return (agentFilter.getStatus() == null ||
                agentFilter.getStatus().equalsIgnoreCase(getAgentState().toString())) &&
                (agentFilter.getUri() == null || agentFilter.getUri().equals(uri.toASCIIString())) &&
                (agentFilter.getLocalStreamName() == null || agentFilter.getLocalStreamName().equals(stream.getName())) &&
                (agentFilter.getRemoteStreamName() == null || agentFilter.getRemoteStreamName().equals(remoteStream.getName()));
    }

    /**
     * Матчится с uri
     *
     * @param uri uri для сравнения
     * @return true если uri агента совпадает без учета регистра
     */
    @Override
    public boolean matchesByUri(String uri) {
        // Unlike matchesByFilter, the URI comparison here ignores case.
        return uri.equalsIgnoreCase(getUri().toASCIIString());
    }

    /**
     * Перенаправляет вызов с locals
     *
     * @param functionName имя команды
     * @param arguments    аргументы команды
     */
    @Override
    public void call(String functionName, Object... arguments) {
        if (log.isDebugEnabled()) {
            log.debug(uniqueIdPart + " Received command " + functionName);
        }
        if (functionName.equals("setRemoteSDP")) {
            // The local media engine sends the local SDP as the second argument; it is stored on
            // remoteStream because that object is sent to the remote host.
            String localSdp = arguments[1].toString();
            if (log.isDebugEnabled()) {
                log.debug(uniqueIdPart + " Sdp from media engine " + localSdp);
            }
            remoteStream.setSdp(localSdp);
            try {
                transitionTo(AgentState.PROCESSED_LOCAL);
            } catch (AgentException e) {
                log.error(uniqueIdPart + " Failed ", e);
            }
        } else if ("notifyPublishError".equals(functionName)) {
            try {
                // A local publish error fails the agent just like a remote failure.
                transitionTo(AgentState.FAILED);
            } catch (AgentException e) {
                log.error(uniqueIdPart + " Failed ", e);
            }
        } else if ("notifyStreamStatusEvent".equals(functionName)) {

            // The first argument must be a TransferObject; it is converted into a Stream to read
            // its status.
            Stream stream = AmfConverter.convertToStream(((TransferObject) arguments[0]));
            if (StreamStatus.FAILED.equals(stream.getStatus())) {
                //Завершать агент при возникновении ошибки  на локальном хосте
                log.error(uniqueIdPart + " Stream " + stream.getName() + " local failed");
                try {
                    transitionTo(AgentState.FAILED);
                } catch (AgentException e) {
                    log.error("Failed ", e);
                }
            } else if (StreamStatus.PUBLISHING.equals(stream.getStatus())) {
                // Only a PUBLISHING status marks the agent ready; other non-failed statuses are
                // ignored.
                markReadyToPlay();
            }
        }
    }

    /**
     * Binary call
     */
    @Override
    public void binaryCall(byte[] arguments) {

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
    public void setPageUrl(String pageUrl) {
    }

    @Override
    public void disconnect(int code, String reason) {

    }

    /**
     * Builds a filter from the agent's current fields, so matchesByFilter on the result matches
     * this agent as long as its state, URI and names are unchanged.
     */
    public AgentFilter toFilter() {
        AgentFilter result = new AgentFilter();
        result.setLocalMediaSessionId(stream.getMediaSessionId());
        result.setRemoteMediaSessionId(remoteStream.getMediaSessionId());
        result.setLocalStreamName(stream.getName());
        result.setRemoteStreamName(remoteStream.getName());

        result.setUri(uri.toASCIIString());
        result.setStatus(getAgentState().toString());

        return result;
    }

    /**
     * Роль паблишер или подписчик
     *
     * @return роль агента
     */
    @Override
    public AgentRole getRole() {
        return role;
    }

    /**
     * Состояние агента
     *
     * @return текущее состояние
     */
    @Override
    public AgentState getAgentState() {
        // Reads under the same lock as transitionTo, so callers see a state set by a completed
        // transition.
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * Завершить инициализацию
     *
     * @param localStream профиль стрима
     * @throws AgentInitException если что то пошло не так
     */
    @Override
    public void init(IStreamProfile localStream) throws AgentInitException {
        // The base initialisation must come first; the connection is then opened before start, and
        // any failure from either is wrapped in AgentInitException.
        super.init(localStream);
        try {
            connectIfNew();
            start();
        } catch (Exception e) {
            throw new AgentInitException(e);
        }
    }

    /**
     * The flag is set before the notification so listeners reacting to it already see
     * isReadyToPlay return true; the list, which held the owner added in the constructor, is then
     * emptied.
     */
    private void markReadyToPlay() {
        readyToPlay = true;
        notifyReadyToPlay();
        //clear listener when stream is ready to play
        listeners.clear();
    }

    /**
     * Volatile because it is set from the local call path and read through isReadyToPlay by other
     * threads.
     */
    private volatile boolean readyToPlay = false;

    public void setProfile(IStreamProfile profile) {
        this.profile = profile;
    }

    public IStreamProfile getProfile() {
        return this.profile;
    }

    /**
     * Copies only the non-null fields of the profile's video and audio parts; for example, a
     * profile with only width 640 changes the width and leaves every other field of the stream as
     * it was.
     */
    private void applyProfile(Stream lStream) {
        // применить профиль для стрима
        if (profile != null) {
            if (profile.getVideo() != null) {
                IVideoStreamProfile lVideo = profile.getVideo();
                if (lVideo.getBitrate() != null) {
                    lStream.setBitrate(lVideo.getBitrate());
                }
                if (lVideo.getWidth() != null) {
                    lStream.setWidth(lVideo.getWidth());
                }
                if (lVideo.getHeight() != null) {
                    lStream.setHeight(lVideo.getHeight());
                }
                if (lVideo.getQuality() != null) {
                    lStream.setQuality(lVideo.getQuality());
                }
                if (lVideo.getGop() != null) {
                    lStream.setGop(lVideo.getGop());
                }
                if (lVideo.getFps() != null) {
                    lStream.setFps(lVideo.getFps());
                }
                if (lVideo.getCodecImpl() != null) {
                    lStream.setCodecImpl(lVideo.getCodecImpl());
                }
                if (lVideo.getProfile() != null) {
                    lStream.setProfile(lVideo.getProfile());
                }
                if (lVideo.getLevel() != null) {
                    lStream.setLevel(lVideo.getLevel());
                }
                if (lVideo.getPreset() != null) {
                    lStream.setPreset(lVideo.getPreset());
                }
            }
            if (profile.getAudio() != null) {
                IAudioStreamProfile lAudio = profile.getAudio();
                if (lAudio.getBitrate() != null) {
                    lStream.setAudioBitrate(lAudio.getBitrate());
                }
            }
        }
    }
}
