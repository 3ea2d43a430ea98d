/*
 * Serves one client connection to a selective forwarding conference: it screens the client URL
 * against an allow-list, binds or creates the WCS client, authenticates a user from custom
 * connection data and registers that user as a participant. Most later calls read the user field,
 * which only connection sets. Messaging, user listing and room create, join and destroy calls
 * first ask AuthService to authorize an operation type. Room-scoped moderation calls also require
 * the caller's media session to hold OWNER or ADMIN in the room's RoomSession. A room name sits in
 * pendingOwnership between this handler's createRoom and its next joinRoom for that name, which
 * opens the room and assigns OWNER, while other joiners wait for an owner or admin to authorize
 * them. disconnect unregisters the participant, closes the media session and tears down the WCS
 * client, either inline or on a shared executor.
 */
package com.norvanix.sfu.handler;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.client.MainWCSClient;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.filter.RemoteFilterException;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.operations.exception.RestResponseException;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.session.SessionManager;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.ws.json.JsonSerializer;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.sfu.RoomManager;
import com.norvanix.sfu.participant.Participant;
import com.norvanix.sfu.participant.ParticipantRegistry;
import com.norvanix.sfu.auth.AuthService;
import com.norvanix.sfu.auth.error.AuthenticationException;
import com.norvanix.sfu.auth.error.AuthorizationException;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.Role;
import com.norvanix.sfu.aaa.model.User;
import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.messaging.DefaultMessageHandler;
import com.norvanix.sfu.room.RoomApi;
import com.norvanix.sfu.room.RoomListener;
import com.norvanix.sfu.room.authorization.AuthorizationListener;
import com.norvanix.sfu.room.authorization.RoomSession;
import com.norvanix.sfu.room.authorization.RoomSessionRegistry;
import com.norvanix.sfu.room.event.CreatedEvent;
import com.norvanix.sfu.room.event.OperationFailedEvent;
import com.norvanix.sfu.room.event.SFUMessageStatusEvent;
import com.norvanix.sfu.room.event.SFUUserListEvent;
import com.norvanix.sfu.room.event.data.ControlMessage;
import com.norvanix.sfu.room.event.data.SFUMessage;
import com.norvanix.sfu.room.event.data.SFUMessageStatus;
import com.norvanix.sfu.room.event.data.SFUUser;
import com.norvanix.sfu.room.event.data.SFUUserState;
import com.norvanix.sfu.session.SfuSession;
import com.norvanix.sfu.track.Track;
import com.norvanix.util.AmfConverter;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFU client handler with invite links, waiting rooms and role checks.
 */
public class SFUZClientHandler extends AbstractSFUHandler {

    /**
     * Static, so a single executor is shared by every handler instance; it runs only the work
     * submitted by disconnectAsync.
     */
    private static final ExecutorService disconnectExecutor = ExecutorFactory.create("DISCONNECT-CLIENT");
    /**
     * Read once when the class loads; disconnect uses it to choose between disconnectAsync and
     * disconnectSync, so a later change to the setting does not affect a loaded class.
     */
    private static final boolean ASYNC_DISCONNECT = Settings.HANDLER_ASYNC_DISCONNECT.getValue();

    /**
     * Method name used in client.call for status and result events such as message status, user
     * lists and room creation, so clients must expose a callback under this name.
     */
    public static final String SFU_CALLBACK_STRING = "sfuCallback";
    /**
     * Static logger shared by all handlers for events not tied to one user; the per-user log is
     * built in connection once the user is known.
     */
    private static Logger mLog = LoggerFactory.getLogger("SFUZClientHandler");

    /**
     * Names of rooms this handler created but has not yet joined; joinRoom removes the name, and
     * only the join that removes it becomes OWNER without waiting for authorization.
     */
    private final Set<String> pendingOwnership = ConcurrentHashMap.newKeySet();

    /**
     * Null until connection authenticates a user; methods that call authorize or user.getId()
     * depend on that having happened, and disconnect checks for null before unregistering.
     */
    private User user = null;

    /**
     * The handler acts as its own invoker.
     */
    @Override
    public Invoker getParent() {
        return this;
    }

    /**
     * Always completes with false; connection setup happens in connection, which receives the
     * parsed Connection data.
     */
    @Override
    public CompletableFuture<Boolean> connect(IClient client, CallArguments params) {
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Returns false to reject the client; in order it checks the domain allow-list, resolves the
     * WCS client by token or creates one, authenticates the user, reports the connection to the
     * manager API and then sends version and notification to the client.
     */
    @Override
    public boolean connection(IClient client, Connection transferData) {
        mLog.info("onConnect client: " + client + "; params: " + transferData);

        IWSClient newClient = (IWSClient) client;
        String clientUrl = client.getInternalUrl();
        // A null or empty setting disables the domain check; otherwise each comma-separated entry
        // is compared exactly as split, with no trimming.
        String allowDomains = Settings.ALLOW_DOMAINS.getValue();
        if (allowDomains != null && !"".equals(allowDomains)) {
            boolean isAllowDomain = false;
            // The loop keeps going after a match; one matching entry is enough to accept.
            for (String allowDomain : allowDomains.split(",")) {
                if (matchesAllowDomain(clientUrl, allowDomain)) {
                    isAllowDomain = true;
                }
            }
            if (!isAllowDomain) {
                log.info("THIS DOMAIN IS NOT ALLOWED!!!");
                return false;
            }
        }

        // With no transfer data the connection is accepted without creating a user, so user stays
        // null for later calls.
        if (transferData == null) {
            mLog.info("Connect's transferData are NULL");
            return true;
        }

        WCSClient wcsClient;
        String authToken;
        // Token path: the token maps to an existing WCS client id; that entry is removed and
        // re-added under the new client id with the same token, and its stored Connection replaces
        // the incoming data.
        if (transferData.getAuthToken() != null) {
            authToken = transferData.getAuthToken();
            String clientId = WCSClients.getInstance().getClientIdByToken(authToken);
            // An unknown token rejects the connection.
            if (Strings.isNullOrEmpty(clientId)) {
                return false;
            }
            wcsClient = WCSClients.getInstance().remove(clientId);

            transferData = wcsClient.getConnection();
            WCSClients.getInstance().add(client.getClientId(), authToken, wcsClient);
        } else {
            // Without a token, the client's own id becomes the auth token for a newly created WCS
            // client.
            authToken = client.getClientId();
            wcsClient = Util.createNewWCSClient(client, transferData, authToken);
        }
        // These fields are reset on whichever Connection was chosen above, before it is passed to
        // the manager API and, through the REST context, to the client.
        transferData.setAppMainClass(null);
        transferData.setAppCallbackClass(null);
        transferData.setAuthToken(authToken);
        transferData.setStatus(ConnectionStatus.ESTABLISHED.toString());
        // Expects a map under the custom key "custom" holding username, nickname and password; the
        // cast is unchecked, so another value type would fail at the first get.
        @SuppressWarnings("unchecked")
        Map<String,String> data = (Map<String, String>) transferData.getCustom().get("custom");
        try {
            // On AuthenticationException the client is disconnected with code 1000 and rejected;
            // the participant registry is only updated after authentication succeeds.
            user = AuthService.getInstance().createUser(data.get("username"), data.get("nickname"),data.get("password"));
            ParticipantRegistry.getInstance().add(newClient, user);
        } catch (AuthenticationException e) {
            mLog.error("Failed to authenticate", e);
            client.disconnect(1000, e.getMessage());
            return false;
        }
        // Per-user logging is created only here, after the user id and nickname are known;
        // disconnectSync shuts it down.
        logFacility = LogProvider.create(user.getId(), user.getNickName());
        log = logFacility.getLogger(SFUZClientHandler.class);
        // We do not allow REST requests for that WCS's clients
        try {
            if (transferData.getRestClientConfig() != null) {
                mLog.info("RestClientConfig for client " + transferData.getSessionId() + ":\n" +
                        JsonSerializer.getInstance().serialize(transferData.getRestClientConfig()));
            }
            // Clearing the REST config and the urlServer custom entry happens before
            // injectRestContext, so the injected context carries neither.
            transferData.setRestClientConfig(null);
            transferData.removeCustom("urlServer");
            newClient.injectRestContext(transferData);

            // Synchronous manager API call for ConnectionStatusEvent; its result has SIP login and
            // visible name replaced by the user's id and nickname before being sent to the client
            // as AMF.
            Connection localTransferData = ManagerApiConnection.instance().getApiMethodResult(newClient.getRestClientConfig(),
                    "ConnectionStatusEvent", transferData, true);
            localTransferData.setSipLogin(user.getId());
            localTransferData.setSipVisibleName(user.getNickName());
            // If the manager call throws RestResponseException or RemoteFilterException the client
            // never receives getUserData, but the connection still proceeds and returns true.
            client.call("getUserData", AmfConverter.convert(localTransferData));
        } catch (RestResponseException | RemoteFilterException e) {
            // Do nothing
        }

        // The version is written at info level, but only when debug logging is enabled.
        if (mLog.isDebugEnabled()) {
            mLog.info("Version - " + Config.getInstance().getVersion());
        }
        client.call("getVersion", Config.getInstance().getVersion());
        // Attaches the new IClient to the WCS client, which also covers the token path where the
        // WCS client was re-registered under this client's id.
        wcsClient.setClientAndSendNotification(client);
        if (mLog.isDebugEnabled()) {
            mLog.info("getRtmpClients " + WCSClients.getInstance());
        }
        mLog.info("Connected client: " + wcsClient.getClientConfig());

        return true;
    }

    private static boolean matchesAllowDomain(String clientUrl, String allowDomain) {
        int index = clientUrl.indexOf(allowDomain);
        // indexOf returns increasing positions, so once an occurrence starts at 7 or later no
        // later one can fall in the window.
        while (index >= 0 && index < 7) {
            int end = index + allowDomain.length();
            boolean startMatches = index == 0 || clientUrl.charAt(index - 1) == '/';
            boolean endMatches = end == clientUrl.length() || ":/?#".indexOf(clientUrl.charAt(end)) >= 0;
            if (startMatches && endMatches) {
                return true;
            }
            // Searching from index + 1 also finds overlapping occurrences of the entry.
            index = clientUrl.indexOf(allowDomain, index + 1);
        }
        return false;
    }

    /**
     * The sender is overwritten with the authenticated user id, so any from value supplied by the
     * client is ignored. Both the denied and the handled path reply on sfuCallback with the
     * message id; denial sends false with the authorization message, otherwise the handler's
     * boolean result is sent with an empty message.
     */
    public void sendMessage(IClient client, SFUMessage message) {
        log.info("sendMessage " + message);
        message.setFrom(user.getId());

        try {
            AuthService.getInstance().authorize(user, OperationType.SEND_MESSAGE);
        } catch (AuthorizationException e) {
            client.call(SFU_CALLBACK_STRING, new SFUMessageStatusEvent(new SFUMessageStatus(message.getId(), false, e.getMessage())));
            return;
        }

        boolean status = DefaultMessageHandler.getInstance().handle(message);
        client.call(SFU_CALLBACK_STRING, new SFUMessageStatusEvent(new SFUMessageStatus(message.getId(), status, "")));
    }

    /**
     * Needs both a room and a media session; the sender becomes the session's peer id. A bad state
     * only logs a warning, and the client gets no callback.
     */
    public void sendControlMessage(IClient client, ControlMessage msg) {
        log.info("send control message " + msg);
        if (room != null && mediaSession != null) {
            msg.setFrom(mediaSession.getPeerId());
            room.sendControl(mediaSession, msg);
        } else {
            log.warn("Failed to send control message, bad state");
        }
    }

    /**
     * Online participants come first, each marked ONLINE with its registry nickname, followed by
     * listed users whose ids are not online. Example: listed users [alice, bob] and participant
     * ids [bob, carol] give bob and carol as ONLINE, then alice as listed. An id whose participant
     * is gone by lookup time is skipped, and the initial capacity is only an upper bound.
     */
    public void getUserList(IClient client, CallArguments arg) {
        log.info("getUserList");

        try {
            AuthService.getInstance().authorize(user, OperationType.USER_LIST);
        } catch (AuthorizationException e) {
            notifyOperationFailed(client, "", OperationType.USER_LIST, e.getMessage(), null);
            return;
        }

        List<SFUUser> userList = AuthService.getInstance().listUsers();
        List<String> participantList = ParticipantRegistry.getInstance().getUserIds();
        ArrayList<SFUUser> resultList = new ArrayList<>(userList.size() + participantList.size());
        for (String id : participantList) {
            Participant participant = ParticipantRegistry.getInstance().find(id);
            if (participant != null) {
                resultList.add(new SFUUser(SFUUserState.ONLINE, id, participant.getUser().getNickName()));
            }
        }
        for (SFUUser listed : userList) {
            if (!participantList.contains(listed.getId())) {
                resultList.add(listed);
            }
        }

        client.call(SFU_CALLBACK_STRING, new SFUUserListEvent(resultList));
    }

    /**
     * Returns null after reporting failure when the operation is not authorized or the name is
     * already taken. On success it creates the room through the superclass, gets or creates its
     * RoomSession and replies with a CreatedEvent whose invite path is "/zclient-invite/" followed
     * by the session id.
     */
    @Override
    public RoomApi createRoom(IClient client, RoomConfig config) {
        try {
            AuthService.getInstance().authorize(user, OperationType.ROOM_CREATE);
        } catch (AuthorizationException e) {
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_CREATE, e.getMessage(), config);
            return null;
        }

        if (RoomManager.getInstance().getRoom(config.getName()) != null) {
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_CREATE, "Room already exists", config);
            return null;
        }

        RoomApi roomApi = super.createRoom(client, config);
        RoomSession session = RoomSessionRegistry.getInstance().getOrCreate(roomApi);
        // Marks the room so that this handler's next joinRoom for the same name takes the owner
        // path.
        pendingOwnership.add(roomApi.getRoomName());

        client.call(SFU_CALLBACK_STRING, new CreatedEvent(config.getName(),"/zclient-invite/" + session.getSessionId()));
        return roomApi;
    }

    /**
     * Authorizes the join, requires the room to exist and forces the nickname to the authenticated
     * user's. It then lets the superclass set up the media session and either opens the room as
     * owner or places the session in the waiting room.
     */
    @Override
    public void joinRoom(IClient client, RoomConfig config) {
        log.info("joinRoom " + config);
        try {
            AuthService.getInstance().authorize(user, OperationType.ROOM_JOIN);
        } catch (AuthorizationException e) {
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_JOIN, e.getMessage(), config);
            return;
        }

        RoomApi roomApi = RoomManager.getInstance().getRoom(config.getName());
        if (roomApi == null) {
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_JOIN, "Room does not exist", config);
            return;
        }
        config.setNickname(user.getNickName());

        // Records whether a media session existed before the superclass join; the code below runs
        // only when this call created it, so a repeated join or a failed setup returns early.
        boolean joined = mediaSession != null;
        super.joinRoom(client, config);
        if (joined || mediaSession == null) {
            return;
        }

        // The session is named by user id, not by the nickname set on the config.
        mediaSession.setName(user.getId());
        // pendingOwnership.remove returns true only once per createRoom, so a second join of the
        // same name goes through the waiting-room path.
        try {
            // If created, then auto authorization occurs.
            if (pendingOwnership.remove(config.getName())) {
                // Opens the room with the pin from the request and stores it in the handler's room
                // field, which later moderation calls require.
                room = RoomManager.getInstance().openRoom(mediaSession, config.getName(), config.getPin());
                // When someone leaves, the room is looked up again by name, and at zero occupants
                // its RoomSession is closed before the room is removed from RoomManager.
                room.addListener(new RoomListener() {
                    @Override
                    public void joined(SfuSession participant) {
                    }

                    @Override
                    public void left(SfuSession participant) {
                        RoomApi closeRoomApi = RoomManager.getInstance().getRoom(config.getName());
                        if (closeRoomApi != null) {
                            mLog.info("Room " + closeRoomApi.getRoomName() + " number of occupants " + closeRoomApi.getParticipantCount());
                            if (closeRoomApi.getParticipantCount() == 0) {
                                mLog.info("Destroy room because it's vacant " + closeRoomApi.getRoomName());
                                RoomSessionRegistry.getInstance().closeSession(closeRoomApi.getRoomName());
                                RoomManager.getInstance().removeRoom(closeRoomApi.getRoomName());
                            }
                        }
                    }

                    @Override
                    public void addTracks(SfuSession participant, List<Track> tracks) {
                    }

                    @Override
                    public void removeTracks(SfuSession participant, List<Track> tracks) {
                    }
                });
                // Automatically assign role
                RoomSession session = RoomSessionRegistry.getInstance().find(room.getRoomName());
                // The session was created by getOrCreate in createRoom, and OWNER is assigned
                // before the client's offer is applied.
                session.assignRole(mediaSession, Role.OWNER);
                // The remote SDP is applied only after the room is open, the listener is attached
                // and the role is set.
                mediaSession.setRemoteSdp(config.getSdp());
            } else {
                RoomSession session = RoomSessionRegistry.getInstance().find(config.getName());
                // Without a RoomSession for the name there is no waiting room, so the join is
                // reported as failed.
                if (session != null) {
                    // Wait for authorization.
                    session.requestAuthorization(mediaSession, new AuthorizationListener() {
                        // Runs when an owner or admin decides. On allow, the opened room is stored
                        // in the handler's field, while the listener is attached to the RoomApi
                        // passed to this callback, which shadows that field. On deny, failure is
                        // reported with the callback room's name and the media session is closed.
                        @Override
                        public void onAuthorization(boolean allow, RoomApi room) {
                            if (allow) {
                                try {
                                    SFUZClientHandler.this.room = RoomManager.getInstance().openRoom(mediaSession, config.getName(), config.getPin());
                                    room.addListener(new RoomListener() {
                                        @Override
                                        public void joined(SfuSession participant) {
                                        }

                                        @Override
                                        public void left(SfuSession participant) {
                                            RoomApi closeRoomApi = RoomManager.getInstance().getRoom(config.getName());
                                            if (closeRoomApi != null) {
                                                mLog.info("Room " + closeRoomApi.getRoomName() + " number of occupants " + closeRoomApi.getParticipantCount());
                                                if (closeRoomApi.getParticipantCount() == 0) {
                                                    mLog.info("Destroy room because it's vacant " + closeRoomApi.getRoomName());
                                                    RoomSessionRegistry.getInstance().closeSession(closeRoomApi.getRoomName());
                                                    RoomManager.getInstance().removeRoom(closeRoomApi.getRoomName());
                                                }
                                            }
                                        }

                                        @Override
                                        public void addTracks(SfuSession participant, List<Track> tracks) {
                                        }

                                        @Override
                                        public void removeTracks(SfuSession participant, List<Track> tracks) {
                                        }
                                    });
                                } catch (Exception e) {
                                    if (SFUZClientHandler.this.log != null) {
                                        SFUZClientHandler.this.log.error("Failed to process client's offer", e);
                                    }
                                    mLog.error("Failed to process client's offer", e);
                                    notifyOperationFailed(client, room.getRoomName(), OperationType.ROOM_JOIN, "Failed to process client's offer", e.getMessage());
                                }
                            } else {
                                notifyOperationFailed(client, room.getRoomName(), OperationType.ROOM_JOIN, "Authorization failed by owner", null);
                                mediaSession.close();
                            }
                        }
                    });
                    // The offer is applied right after the authorization request is registered,
                    // whatever the decision turns out to be.
                    mediaSession.setRemoteSdp(config.getSdp());
                } else {
                    notifyOperationFailed(client, config.getName(), OperationType.ROOM_JOIN, "Waiting room isn't available", config);
                }
            }
        } catch (Exception e) {
            // Any exception from either path reports the failure with the requested room name and
            // disconnects the client with code 1000.
            if (log != null) {
                log.error("Failed to process client's offer", e);
            }
            mLog.error("Failed to process client's offer", e);
            notifyOperationFailed(client, config.getName(), OperationType.ROOM_JOIN, e.getMessage(), config);
            client.disconnect(1000, e.getMessage());
        }
    }

    /**
     * Acts only when the named room has a session and the caller holds OWNER or ADMIN in it;
     * otherwise the request is dropped with no callback. The authorized flag picks authorize or
     * reject for the given user id.
     */
    public void authorizeWaitingList(IClient client, WaitingRoomUpdate config) {
        log.info("authorizeWaitingList " + config);
        RoomSession session = RoomSessionRegistry.getInstance().find(config.getName());
        if (session != null && (Role.OWNER.equals(session.getRole(mediaSession)) || Role.ADMIN.equals(session.getRole(mediaSession)))) {
            if (config.getAuthorized()) {
                session.authorize(config.getUserId());
            } else {
                session.reject(config.getUserId());
            }
        }
    }

    /**
     * After the room, waiting-room and role checks, the participant found by nickname is kicked
     * and put back through authorization for the current room. On allow it is reopened into the
     * room, and errors are only logged. On deny it gets an OperationFailedEvent of type ROOM_JOIN
     * on its own endpoint and its session is closed.
     */
    public void moveToWaitingRoom(final IClient client, WaitingRoomSubscribe config) {
        log.info("moveToWaitingRoom " + config);
        if (room == null) {
            notifyOperationFailed(client, config.getRoomName(), OperationType.MOVE_TO_WAITING_ROOM, "Room is not available", config);
            return;
        }

        RoomSession session = RoomSessionRegistry.getInstance().find(room.getRoomName());
        if (session == null) {
            notifyOperationFailed(client, room.getRoomName(), OperationType.MOVE_TO_WAITING_ROOM, "Waiting room is not available", config);
            return;
        }

        if (!Role.OWNER.equals(session.getRole(mediaSession)) && !Role.ADMIN.equals(session.getRole(mediaSession))) {
            notifyOperationFailed(client, room.getRoomName(), OperationType.MOVE_TO_WAITING_ROOM, "Restricted access", config);
            return;
        }

        final SfuSession session1 = room.getParticipant(config.getNickname());
        if (session1 == null) {
            notifyOperationFailed(client, room.getRoomName(), OperationType.MOVE_TO_WAITING_ROOM, "Participant not found", config);
            return;
        }
        room.kickParticipant(session1);

        // Pin and name are captured before the callback, so a later change to the handler's room
        // field does not affect the reopen.
        final String pin = room.getRoomId();
        final String name = room.getRoomName();
        session.requestAuthorization(session1, new AuthorizationListener() {
            // The RoomApi returned by openRoom is not kept; the listener is added to the RoomApi
            // passed to the callback.
            @SuppressWarnings("resource")
            @Override
            public void onAuthorization(boolean allow, RoomApi room) {
                if (allow) {
                    try {
                        RoomManager.getInstance().openRoom(session1, name, pin);
                        room.addListener(new RoomListener() {
                            @Override
                            public void joined(SfuSession participant) {
                            }

                            @Override
                            public void left(SfuSession participant) {
                                final RoomApi closeRoomApi = RoomManager.getInstance().getRoom(name);
                                if (closeRoomApi != null) {
                                    mLog.info("Room " + closeRoomApi.getRoomName() + " number of occupants " + closeRoomApi.getParticipantCount());
                                    if (closeRoomApi.getParticipantCount() == 0) {
                                        mLog.info("Destroy room because it's vacant " + closeRoomApi.getRoomName());
                                        RoomSessionRegistry.getInstance().closeSession(closeRoomApi.getRoomName());
                                        RoomManager.getInstance().removeRoom(closeRoomApi.getRoomName());
                                    }
                                }
                            }

                            @Override
                            public void addTracks(SfuSession participant, List<Track> tracks) {
                            }

                            @Override
                            public void removeTracks(SfuSession participant, List<Track> tracks) {
                            }
                        });
                    } catch (Exception e) {
                        if (SFUZClientHandler.this.log != null) {
                            SFUZClientHandler.this.log.error("Failed to process client's offer", e);
                        }
                        mLog.error("Failed to process client's offer", e);
                    }
                } else {
                    OperationFailedEvent ev = new OperationFailedEvent(room.getRoomName(), OperationType.ROOM_JOIN, "Authorization failed by owner");
                    session1.getLocalEndpoint().send(ev);
                    session1.close();
                }
            }
        });
    }

    /**
     * The same three checks as moveToWaitingRoom, after which the waiting participant's tracks,
     * named by nickname, are added to the caller's media session. Failure events carry the room
     * name from the request.
     */
    public void subscribeToWaitingParticipant(IClient client, WaitingRoomSubscribe config) {
        log.info("subscribeToWaitingParticipant " + config);
        if (room == null) {
            notifyOperationFailed(client, config.getRoomName(), OperationType.SUBSCRIBE_TO_WAITING_PARTICIPANT, "Room is not available", config);
            return;
        }

        RoomSession session = RoomSessionRegistry.getInstance().find(room.getRoomName());
        if (session == null) {
            notifyOperationFailed(client, config.getRoomName(), OperationType.SUBSCRIBE_TO_WAITING_PARTICIPANT, "Waiting room is not available", config);
            return;
        }

        if (!Role.OWNER.equals(session.getRole(mediaSession)) && !Role.ADMIN.equals(session.getRole(mediaSession))) {
            notifyOperationFailed(client, config.getRoomName(), OperationType.SUBSCRIBE_TO_WAITING_PARTICIPANT, "Restricted access", config);
            return;
        }

        session.addTracks(mediaSession, config.getNickname());
    }

    /**
     * Mirrors subscribeToWaitingParticipant but removes the waiting participant's tracks from the
     * caller's session.
     */
    public void unsubscribeFromWaitingParticipant(IClient client, WaitingRoomSubscribe config) {
        log.info("unsubscribeFromWaitingParticipant " + config);
        if (room == null) {
            notifyOperationFailed(client, config.getRoomName(), OperationType.UNSUBSCRIBE_FROM_WAITING_PARTICIPANT, "Room is not available", config);
            return;
        }

        RoomSession session = RoomSessionRegistry.getInstance().find(room.getRoomName());
        if (session == null) {
            notifyOperationFailed(client, config.getRoomName(), OperationType.UNSUBSCRIBE_FROM_WAITING_PARTICIPANT, "Waiting room is not available", config);
            return;
        }

        if (!Role.OWNER.equals(session.getRole(mediaSession)) && !Role.ADMIN.equals(session.getRole(mediaSession))) {
            notifyOperationFailed(client, config.getRoomName(), OperationType.UNSUBSCRIBE_FROM_WAITING_PARTICIPANT, "Restricted access", config);
            return;
        }

        session.removeTracks(mediaSession, config.getNickname());
    }

    /**
     * Room, waiting-room and OWNER or ADMIN checks come first; success sends no callback.
     */
    public void configureWaitingRoom(IClient client, WaitingRoomConfig config) {
        log.info("configureWaitingRoom " + config);
        if (room == null) {
            notifyOperationFailed(client, config.getName(), OperationType.CONFIGURE_WAITING_ROOM, "Room is not available", config);
            return;
        }

        RoomSession session = RoomSessionRegistry.getInstance().find(room.getRoomName());
        if (session == null) {
            notifyOperationFailed(client, config.getName(), OperationType.CONFIGURE_WAITING_ROOM, "Waiting room is not available", config);
            return;
        }

        if (!Role.OWNER.equals(session.getRole(mediaSession)) && !Role.ADMIN.equals(session.getRole(mediaSession))) {
            notifyOperationFailed(client, config.getName(), OperationType.CONFIGURE_WAITING_ROOM, "Restricted access", config);
            return;
        }

        // When the session refuses the change, the handler reports it as "Room is not empty".
        if (!session.setAuthorizationRequired(config.isEnabled())) {
            notifyOperationFailed(client, config.getName(), OperationType.CONFIGURE_WAITING_ROOM, "Room is not empty", config);
        }
    }

    /**
     * Adds the room, waiting-room and OWNER or ADMIN checks before the superclass mutes the track.
     */
    @Override
    public void muteTrack(IClient client, TrackInfo info) {
        log.info("muteTrack " + info);
        if (room == null) {
            notifyOperationFailed(client, info.getRoomName(), OperationType.MUTE_TRACKS, "Room is not available", info);
            return;
        }

        RoomSession session = RoomSessionRegistry.getInstance().find(room.getRoomName());
        if (session == null) {
            notifyOperationFailed(client, info.getRoomName(), OperationType.MUTE_TRACKS, "Waiting room is not available", info);
            return;
        }

        if (!Role.OWNER.equals(session.getRole(mediaSession)) && !Role.ADMIN.equals(session.getRole(mediaSession))) {
            notifyOperationFailed(client, info.getRoomName(), OperationType.MUTE_TRACKS, "Restricted access", info);
            return;
        }

        super.muteTrack(client, info);
    }

    /**
     * After the room and role checks, the target is found by nickname in the handler's current
     * room and given the role from the request.
     */
    public void assignRole(IClient client, RoleInfo info) {
        log.info("assignRole " + info);
        if (room == null) {
            notifyOperationFailed(client, info.getRoomName(), OperationType.ASSIGN_ROLE, "Room is not available", info);
            return;
        }

        RoomSession session = RoomSessionRegistry.getInstance().find(room.getRoomName());
        if (session == null) {
            notifyOperationFailed(client, info.getRoomName(), OperationType.ASSIGN_ROLE, "Waiting room is not available", info);
            return;
        }

        if (!Role.OWNER.equals(session.getRole(mediaSession)) && !Role.ADMIN.equals(session.getRole(mediaSession))) {
            notifyOperationFailed(client, info.getRoomName(), OperationType.ASSIGN_ROLE, "Restricted access", info);
            return;
        }

        SfuSession session1 = room.getParticipant(info.getNickname());
        if (session1 == null) {
            notifyOperationFailed(client, info.getRoomName(), OperationType.ASSIGN_ROLE, "Participant not found", info);
            return;
        }

        session.assignRole(session1, info.getRole());
    }

    /**
     * Requires both the global ROOM_DESTROY permission and OWNER or ADMIN in the room this handler
     * is in; failures and the superclass call use the name from roomConfig.
     */
    @Override
    public void destroyRoom(IClient client, RoomConfig roomConfig) {
        log.info("destroyRoom " + roomConfig);
        try {
            AuthService.getInstance().authorize(user, OperationType.ROOM_DESTROY);
        } catch (AuthorizationException e) {
            notifyOperationFailed(client, roomConfig.getName(), OperationType.ROOM_DESTROY, e.getMessage(), roomConfig);
            return;
        }

        if (room == null) {
            notifyOperationFailed(client, roomConfig.getName(), OperationType.ROOM_DESTROY, "Room is not available", roomConfig);
            return;
        }

        RoomSession session = RoomSessionRegistry.getInstance().find(room.getRoomName());
        if (session == null) {
            notifyOperationFailed(client, roomConfig.getName(), OperationType.ROOM_DESTROY, "Waiting room is not available", roomConfig);
            return;
        }

        if (!Role.OWNER.equals(session.getRole(mediaSession)) && !Role.ADMIN.equals(session.getRole(mediaSession))) {
            notifyOperationFailed(client, roomConfig.getName(), OperationType.ROOM_DESTROY, "Restricted access", roomConfig);
            return;
        }

        super.destroyRoom(client, roomConfig);
    }

    /**
     * The participant is unregistered and the media session closed and cleared before the WCS
     * client is looked up. When no WCS client is registered for this client id, it completes with
     * false and nothing else is torn down.
     */
    @Override
    public CompletableFuture<Boolean> disconnect(IClient client, String reason) {
        if (user != null) {
            ParticipantRegistry.getInstance().remove(user.getId());
        }
        if (mediaSession != null) {
            mediaSession.close();
            mediaSession = null;
        }
        final WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        if (wcsClient != null) {
            if (ASYNC_DISCONNECT) {
                return disconnectAsync(wcsClient, reason);
            } else {
                return disconnectSync(wcsClient, reason);
            }
        }
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Runs the whole synchronous teardown on the shared executor; get() returns at once because
     * disconnectSync returns a completed future, and any exception is wrapped in
     * CompletionException so the returned future completes exceptionally.
     */
    private CompletableFuture<Boolean> disconnectAsync(final WCSClient wcsClient, final String reason) {
        return CompletableFuture.supplyAsync(
                () -> {
                    try {
                        return disconnectSync(wcsClient, reason).get();
                    } catch (final Exception e) {
                        throw new CompletionException(e);
                    }
                },
                disconnectExecutor);
    }

    /**
     * Shuts down per-user logging, then handles the client type. A media client is unregistered
     * and closed. A main client with keep-alive only clears its calls, and one without keep-alive
     * is unregistered and its softphone released. It then reports DISCONNECTED to the manager API
     * and completes with true; a null client gives false.
     */
    private CompletableFuture<Boolean> disconnectSync(WCSClient wcsClient, String reason) {
        mLog.info("Disconnect client: " + wcsClient);
        if (logFacility != null) {
            logFacility.shutdown();
        }

        if (wcsClient != null) {
            // A media WCS client is unregistered by its current client id before it is closed.
            if (wcsClient instanceof MediaWCSClient) {
                WCSClients.getInstance().remove(wcsClient.getClient().getClientId());
                ((MediaWCSClient)wcsClient).close();
            } else if (wcsClient instanceof MainWCSClient) {
                if (mLog.isDebugEnabled()) {
                    mLog.info("Shutdown FlashClient: " + wcsClient.getClientConfig().getLogin());
                }

                ISoftphone softphone = wcsClient.getSoftphone();

                // With keep-alive the main client stays registered, and only the softphone's calls
                // are cleared with the disconnect reason.
                if (wcsClient.getClientConfig().isKeepAlive()) {
                    if (softphone != null) {
                        softphone.getCalls().clearCalls(reason);
                    }
                } else {
                    if (mLog.isDebugEnabled()) {
                        mLog.info("Shutdown MainWCSClient: " + wcsClient.getClientConfig().getLogin());
                    }
                    // close main media client
                    WCSClients.getInstance().remove(wcsClient.getClient().getClientId());
                    // A softphone release failure is logged and teardown continues.
                    if (softphone != null) {
                        try {
                            softphone.release(reason);
                        } catch (Exception e) {
                            mLog.error("Can not release softphone! Possible leak", e);
                        }
                    }

                    if (mLog.isDebugEnabled()) {
                        mLog.info("Release sip account in pool: " + wcsClient.getClientConfig().getLogin());
                    }
                }
            }

            // The original IClient is read before setClientAndSendNotification(null) below, which
            // detaches it from the WCS client.
            IClient originClient = wcsClient.getClient();
            Status status = new Status();
            status.setAppKey(originClient.getAppKey());
            status.setSessionId(originClient.getClientId());
            status.setStatus(ConnectionStatus.DISCONNECTED.toString());
            // Sent asynchronously with the app key and client id of the original client, so
            // teardown does not wait for the manager API.
            ManagerApiConnection.instance().notifyApiAsync(originClient.getRestClientConfig(), "ConnectionStatusEvent", status, false);

            // With keep-alive the WebSocket channel is dropped and the IClient detached, but the
            // WCS client itself is not released here; without keep-alive it is released.
            if (wcsClient.getClientConfig().isKeepAlive()) {
                if (originClient instanceof WSClient) {
                    WSClients.getInstance().removeClient(((WSClient) originClient).getChannel());
                }
                wcsClient.setClientAndSendNotification(null);
            } else {
                wcsClient.release();
            }
            return CompletableFuture.completedFuture(true);
        }
        return CompletableFuture.completedFuture(false);
    }

    /**
     * A WebSocket pong is passed to WSClients by channel, and an RTMFP pong resets the session
     * keep-alive by session id, with a warning if that session is gone. Other client types are
     * ignored.
     */
    public void pong(IClient client, CallArguments args) {
        if (client instanceof WSClient) {
            WSClients.getInstance().handlePong(((WSClient) client).getChannel());
        } else if (client instanceof RtmfpClient) {
            int sid = ((RtmfpClient)client).getSessionId();
            Session session = SessionManager.getInstance().getSession(sid);
            if (session != null) {
                session.resetKeepAlive(false);
            } else {
                mLog.warn("Session not found with id " + sid + " for pong");
            }
        }
    }

}
