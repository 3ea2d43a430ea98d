/*
 * Manages one client's session with a media room: it accepts or refuses the connection, joins the
 * room, and tears everything down on disconnect. connection checks the origin domain. It then
 * either reuses the WCSClient already registered under an auth token or builds a new one, reports
 * ESTABLISHED to the manager API, and pushes user data and the server version to the client. It
 * also stores the nickname and per-room logging that joinRoom and disconnectSync later rely on, so
 * connection has to run first. joinRoom enters the room and applies the remote SDP. disconnect
 * closes the media session and releases the WCSClient, either inline or on an executor. pong feeds
 * keep-alive tracking for WebSocket and RTMFP clients.
 */
package com.norvanix.sfu.handler;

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
import com.norvanix.server.commons.util.DomainChecker;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.session.SessionManager;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.server.ws.json.JsonSerializer;
import com.norvanix.sfu.RoomManager;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.room.RoomApi;
import com.norvanix.sfu.room.RoomListener;
import com.norvanix.sfu.session.SfuSession;
import com.norvanix.sfu.track.Track;
import com.norvanix.util.AmfConverter;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFUHandler extends AbstractSFUHandler {

    private static Logger mLog = LoggerFactory.getLogger("SFUHandler");

    /**
     * Read from the connection's "custom" map and copied into every RoomConfig in joinRoom; stays
     * null if connection received no transfer data.
     */
    private String nickname;

    @Override
    public Invoker getParent() {
        return this;
    }



    /**
     * Always completes with false; the actual connection handling happens in connection.
     */
    @Override
    public CompletableFuture<Boolean> connect(IClient client, CallArguments callArguments) {
        return CompletableFuture.completedFuture(false);
    }

    @Override
    public boolean connection(IClient client, Connection transferData) {
        mLog.info("onConnect client: " + client + "; params: " + transferData);
        IWSClient wsClient = (IWSClient) client;
        String origin = client.getInternalUrl();
        // The origin is checked before anything else, so a disallowed domain is refused without
        // touching the client registry.
        if (!DomainChecker.getInstance().checkDomain(origin)) {
            mLog.info("THIS DOMAIN IS NOT ALLOWED origin: " + origin + " allow: " + Settings.ALLOW_DOMAINS.getValue());
            return false;
        }
        // A null payload is accepted as success, but no WCSClient is registered and neither
        // nickname nor the per-room log is set.
        if (transferData == null) {
            mLog.info("Connect's transferData are NULL");
            return true;
        }

        String authToken;
        WCSClient wcsClient;

        // Reconnect by token: the stored WCSClient is moved from its old client id to the new one
        // under the same token, and its saved Connection replaces the incoming payload.
        if (transferData.getAuthToken() != null) {
            authToken = transferData.getAuthToken();
            String clientId = WCSClients.getInstance().getClientIdByToken(authToken);
            if (Strings.isNullOrEmpty(clientId)) {
                return false;
            } else {
                wcsClient = WCSClients.getInstance().remove(clientId);
                transferData = wcsClient.getConnection();
                WCSClients.getInstance().add(client.getClientId(), authToken, wcsClient);
            }
        } else {
            // First connection: the client's own id doubles as its auth token, and a fresh
            // WCSClient is built from the payload.
            authToken = client.getClientId();
            wcsClient = Util.createNewWCSClient(client, transferData, authToken);
        }
        // The outgoing Connection is normalised here, with app classes cleared, the token set and
        // status ESTABLISHED, before it is injected and sent to the manager API.
        transferData.setAppMainClass(null);
        transferData.setAppCallbackClass(null);
        transferData.setAuthToken(authToken);
        transferData.setStatus(ConnectionStatus.ESTABLISHED.toString());
        // Requires transferData's custom entries to hold a "custom" map whose nickname and
        // roomName are strings; they name the per-room log created below.
        Map<String, Object> custom = (Map<String, Object>) transferData.getCustom().get("custom");
        this.nickname = (String) custom.get("nickname");
        String roomName = (String) custom.get("roomName");
        this.logFacility = LogProvider.create(roomName, this.nickname);
        this.log = logFacility.getLogger(SFUHandler.class);

        try {
            if (transferData.getRestClientConfig() != null) {
                mLog.info("RestClientConfig for client " + transferData.getSessionId() + ":\n" + JsonSerializer.getInstance().serialize(transferData.getRestClientConfig()));
            }
            // The REST client config is logged once and then removed from the payload, together
            // with the urlServer custom entry, before the payload becomes the client's REST
            // context.
            transferData.setRestClientConfig(null);
            transferData.removeCustom("urlServer");
            wsClient.injectRestContext(transferData);

            // The manager API's answer is converted to AMF and sent as getUserData; a REST or
            // filter failure refuses the connection.
            Connection connection = ManagerApiConnection.instance().getApiMethodResult(wsClient.getRestClientConfig(), "ConnectionStatusEvent", transferData, true);
            client.call("getUserData", AmfConverter.convert(connection));
        } catch (RestResponseException e) {
            mLog.error("Failed to get connection status for client " + client.getClientId(), e);
            return false;
        } catch (RemoteFilterException e) {
            mLog.error("Failed to get connection status for client " + client.getClientId(), e);
            return false;
        }

        if (mLog.isDebugEnabled())
            mLog.info("Version - " + Config.getInstance().getVersion());
        client.call("getVersion", Config.getInstance().getVersion());
        // Binds the live client to the WCSClient only after user data and version have been sent.
        wcsClient.setClientAndSendNotification(client);
        if (mLog.isDebugEnabled())
            mLog.info("getRtmpClients " + WCSClients.getInstance());
        mLog.info("Connected client: " + wcsClient.getClientConfig());

        return true;
    }


    @Override
    public void joinRoom(final IClient client, final RoomConfig roomConfig) {
        // The nickname captured in connection overrides whatever the client put in the room
        // config.
        roomConfig.setNickname(this.nickname);
        // Records whether a media session existed before the parent call, so only the call that
        // newly creates one goes on to join the room.
        boolean joined = mediaSession != null;
        super.joinRoom(client, roomConfig);
        if (joined || mediaSession == null) {
            // already joined, or the session could not be created and the client was told so
            return;
        }

         try {
             //join room
            room = RoomManager.getInstance().joinRoom(mediaSession, roomConfig.getName(), roomConfig.getPin());
            room.addListener(new RoomListener() {
                @Override
                public void joined(SfuSession sfuSession) {

                }

                @Override
                public void left(SfuSession sfuSession) {
                    // The room is looked up by name again rather than captured, and it is
                    // destroyed as soon as its participant count reaches zero after a leave.
                    RoomApi room = RoomManager.getInstance().getRoom(roomConfig.getName());

                    if (room != null) {
                        mLog.info("Room " + room.getRoomName() + " number of occupants " + room.getParticipantCount());
                        if (room.getParticipantCount() == 0) {
                            mLog.info("Destroy room because it's vacant " + room.getRoomName());
                            RoomManager.getInstance().destroyRoom(room.getRoomName());
                        }
                    }
                }

                @Override
                public void addTracks(SfuSession sfuSession, List<Track> tracks) {

                }

                @Override
                public void removeTracks(SfuSession sfuSession, List<Track> tracks) {

                }
            });

            //set remote sdp
            mediaSession.setRemoteSdp(roomConfig.getSdp());
        } catch (Exception e) {
            // The per-room log exists only if connection received transfer data, hence the null
            // check; the failure is reported as ROOM_JOIN and the client is disconnected with code
            // 1000.
            if (log != null) {
                log.error("Failed to process client's offer", e);
            }
            mLog.error("Failed to process client's offer", e);
            notifyOperationFailed(client, roomConfig.getName(), OperationType.ROOM_JOIN, e.getMessage(), roomConfig);
            client.disconnect(1000, e.getMessage());
        }
    }

    @Override
    public void muteTrack(IClient client, TrackInfo trackInfo) {
        // Without a joined room the mute is reported as failed instead of being passed to the
        // parent.
        if (room == null) {
            log.warn("Failed to mute track " + trackInfo + ", room==null");
            notifyOperationFailed(client, trackInfo.getRoomName(), OperationType.MUTE_TRACKS, "Room is not available", trackInfo);
        } else {
            super.muteTrack(client, trackInfo);
        }
    }

    /*disconnect client*/
    @Override
    public CompletableFuture<Boolean> disconnect(IClient client, String reason) {

        // The media session is closed and cleared first, so a later joinRoom on this handler
        // creates a fresh one.
        if (mediaSession != null) {
            mediaSession.close();
            mediaSession = null;
        }

        // A client with no registered WCSClient, such as one that connected with null transfer
        // data, completes with false.
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        if (wcsClient != null) {
            if (ASYNC_DISCONNECT) {
                return disconnectAsync(wcsClient, reason);
            } else {
                return disconnectSync(wcsClient, reason);
            }
        }
        return CompletableFuture.completedFuture(false);
    }

    private CompletableFuture<Boolean> disconnectAsync(final WCSClient client, final String reason) {
        // Runs the synchronous teardown on disconnectExecutor and wraps any exception in
        // CompletionException, so the returned future completes exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return disconnectSync(client, reason).get();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, disconnectExecutor);
    }

    private CompletableFuture<Boolean> disconnectSync(WCSClient wcsClient, String reason) {
        mLog.info("Disconnect client: " + wcsClient);
        logFacility.shutdown();
        if (wcsClient != null) {
            // A media client is unregistered and closed. A main client with keep-alive only has
            // its calls cleared and stays registered. Without keep-alive, it is unregistered and
            // its softphone released, and a release failure is logged without aborting the
            // teardown.
            if (wcsClient instanceof MediaWCSClient) {
                WCSClients.getInstance().remove(wcsClient.getClient().getClientId());
                ((MediaWCSClient) wcsClient).close();
            } else if (wcsClient instanceof MainWCSClient) {
                if (mLog.isDebugEnabled())
                    mLog.info("Shutdown FlashClient: " + wcsClient.getClientConfig().getLogin());
                ISoftphone softphone = wcsClient.getSoftphone();
                if (wcsClient.getClientConfig().isKeepAlive()) {
                    if (softphone != null)
                        softphone.getCalls().clearCalls(reason);
                } else {
                    if (mLog.isDebugEnabled())
                        mLog.info("Shutdown MainWCSClient: " + wcsClient.getClientConfig().getLogin());
                    WCSClients.getInstance().remove(wcsClient.getClient().getClientId());
                    if (softphone != null) {
                        try {
                            softphone.release(reason);
                        } catch (Exception e) {
                            mLog.error("Can not release softphone! Possible leak", e);
                        }
                    }
                    if (mLog.isDebugEnabled())
                        mLog.info("Release sip account in pool: " + wcsClient.getClientConfig().getLogin());
                }
            }
            // DISCONNECTED is posted asynchronously to the manager API with the client's app key
            // and id, for every WCSClient type.
            IClient client = wcsClient.getClient();
            Status status = new Status();
            status.setAppKey(client.getAppKey());
            status.setSessionId(client.getClientId());
            status.setStatus(ConnectionStatus.DISCONNECTED.toString());
            ManagerApiConnection.instance().notifyApiAsync(client.getRestClientConfig(), "ConnectionStatusEvent", status, false);
            // With keep-alive the WCSClient is only detached from its WebSocket channel and
            // client, so a still-registered entry can be found again by the token path in
            // connection; otherwise it is released.
            if (wcsClient.getClientConfig().isKeepAlive()) {
                if (client instanceof WSClient) {
                    WSClients.getInstance().removeClient(((WSClient) client).getChannel());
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
     * WebSocket pongs go to the channel registry, and RTMFP pongs reset the session keep-alive.
     * Pongs from any other client type are ignored, and an unknown RTMFP session id is only
     * logged.
     */
    public void pong(IClient client, CallArguments callArguments) {
        if (client instanceof WSClient) {
            WSClients.getInstance().handlePong(((WSClient)client).getChannel());
        } else if (client instanceof RtmfpClient) {
            int sessionId = ((RtmfpClient) client).getSessionId();
            Session session = SessionManager.getInstance().getSession(sessionId);
            if (session == null) {
                mLog.warn("Session not found with id " + sessionId + " for pong");
            } else {
                session.resetKeepAlive(false);
            }
        }
    }
}
