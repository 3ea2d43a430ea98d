/*
 * Handles one client's room requests (create, join, SDP update, mute, quality change, destroy,
 * leave) by delegating to RoomManager, the current room and a single SfuSessionImpl. joinRoom has
 * to come first: it builds the media session, whose endpoint pushes outgoing data to the client
 * under the sfuCallback method, and whose listener drives SDP negotiation by creating offers and
 * answers and sending them back as RemoteSdpEvent. The fields mediaSession and room are the shared
 * state; the later operations check them and either do nothing or report failure, and onClose
 * clears both. Failures reach the client as OperationFailedEvent through notifyOperationFailed.
 */
package com.norvanix.sfu.handler;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.sfu.RoomManager;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.room.RoomApi;
import com.norvanix.sfu.room.event.OperationFailedEvent;
import com.norvanix.sfu.room.event.RemoteSdpEvent;
import com.norvanix.sfu.room.authorization.RoomSession;
import com.norvanix.sfu.room.authorization.RoomSessionRegistry;
import com.norvanix.sfu.session.MediaEndpoint;
import com.norvanix.sfu.session.NegotiationState;
import com.norvanix.sfu.session.SfuSession;
import com.norvanix.sfu.session.SfuSessionImpl;
import com.norvanix.sfu.session.SfuSessionListener;
import com.norvanix.sfu.track.Track;
import com.norvanix.sfu.transport.MessageListener;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSFUHandler implements Invoker {

    public static final ExecutorService disconnectExecutor = ExecutorFactory.createExecutor("DISCONNECT-CLIENT");
    /**
     * Read once when the class is loaded, so a later change to the setting does not alter this
     * constant.
     */
    public static final boolean ASYNC_DISCONNECT = Settings.HANDLER_ASYNC_DISCONNECT.getValue();

    /**
     * Name of the client method used for everything this handler sends: endpoint data, SDP events
     * and failure events.
     */
    public static final String SFU_CALLBACK_STRING = "sfuCallback";
    /**
     * Class-wide logger, used in the join failure path where the instance logger may still be
     * null.
     */
    private static Logger mLog = LoggerFactory.getLogger("AbstractSFUHandler");

    protected Logger log;
    /**
     * Set by joinRoom and reset to null in onClose; while it is non-null, further joinRoom calls
     * are ignored.
     */
    protected SfuSessionImpl mediaSession = null;
    protected RoomApi room;
    protected LogProvider logFacility;

    /**
     * Rejects a name RoomManager already knows, telling the client ROOM_CREATE failed and
     * returning null; otherwise returns the new room without assigning it to the room field.
     */
    public RoomApi createRoom(IClient client, RoomConfig roomConfig) {
        log.info("Create room " + roomConfig);
        if (RoomManager.getInstance().getRoom(roomConfig.getName()) != null) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to create room - already exists");
            }
            notifyOperationFailed(client, roomConfig.getName(), OperationType.ROOM_CREATE, "Room already exists", null);
            return null;
        }

        return RoomManager.getInstance().createRoom(roomConfig.getName(), roomConfig.getPin());
    }

    public void joinRoom(final IClient client, final RoomConfig roomConfig) {
        log.info("joinRoom " + roomConfig);

        // A repeated join while a session is alive is dropped silently; the client gets no failure
        // event.
        if (mediaSession != null) {
            //already joined
            return;
        }

        try {
            // The endpoint's send forwards any outgoing session data straight to the client
            // through the callback method.
            mediaSession = new SfuSessionImpl(new MediaEndpoint() {
                @Override
                public void send(Object data) {
                    client.call(SFU_CALLBACK_STRING, data);
                }

                @Override
                public void setListener(MessageListener messageListener) {

                }
            }, roomConfig.getNickname(), logFacility);
            mediaSession.addListener(new SfuSessionListener() {
                @Override
                public void onAddRemoteTracks(SfuSession sfuSession, List<Track> tracks) {
                }

                @Override
                public void onRemoveRemoteTracks(SfuSession sfuSession, List<Track> tracks) {
                }

                @Override
                public void onNegotiationNeeded(SfuSession sfuSession2, NegotiationState state) {
                    log.info("Negotiation needed " + state + " " + sfuSession2.getSessionId() + " tracks " + sfuSession2.getTracks().size());

                    // Read once per callback, before the switch, because only the OFFER_CREATED
                    // and ANSWER_CREATED branches send it.
                    String localSdp = sfuSession2.getLocalSdp();

                    switch (state) {
                        // Stable state starts a new offer; if creating it throws, the session is
                        // closed rather than left half-negotiated.
                        case STABLE:
                            try {
                                sfuSession2.createOffer();
                            } catch (Exception e) {
                                log.error("Failed to create offer", e);
                                sfuSession2.close();
                            }
                            break;
                        // The answer is created on the handler's mediaSession field, not on the
                        // session passed in; a failure here is only logged and the session stays
                        // open.
                        case OFFER_RECEIVED:
                            try {
                                mediaSession.createAnswer();
                            } catch (Exception e) {
                                log.error("Failed to create answer", e);
                            }
                            break;
                        // For example, ANSWER_CREATED sends RemoteSdpEvent(joined room name,
                        // SdpInfo(localSdp, "answer")), tagging the SDP with its type so the
                        // client can apply it.
                        case OFFER_CREATED:
                            client.call(SFU_CALLBACK_STRING, new RemoteSdpEvent(roomConfig.getName(), new SdpInfo(localSdp, "offer")));
                            break;
                        case ANSWER_CREATED:
                            client.call(SFU_CALLBACK_STRING, new RemoteSdpEvent(roomConfig.getName(), new SdpInfo(localSdp, "answer")));
                            break;
                    }
                }

                @Override
                public void onStable(SfuSession sfuSession) {
                }

                @Override
                public void onClose(SfuSession closedSession) {
                    // Removes the closed session from the room's RoomSession when both exist, then
                    // always clears room and mediaSession so a later joinRoom can build a new
                    // session.
                    if (room != null) {
                        RoomSession roomSession = RoomSessionRegistry.getInstance().find(room.getRoomName());
                        if (roomSession != null) {
                            roomSession.removeParticipant(closedSession);
                        }
                    }
                    room = null;
                    mediaSession = null;
                }
            });
        } catch (Exception e) {
            // The instance logger is not set in this class and may be null here, so it is guarded;
            // mLog always records the error.
            if (log != null) {
                log.error("Failed to process client's offer", e);
            }
            mLog.error("Failed to process client's offer", e);
            // The client is told ROOM_JOIN failed before being disconnected with code 1000 and the
            // exception message.
            notifyOperationFailed(client, roomConfig.getName(), OperationType.ROOM_JOIN, e.getMessage(), null);
            client.disconnect(1000, e.getMessage());
        }
    }

    public void updateRoomState(IClient client, RoomConfig roomConfig) {
        log.info("updateRoomState");

        // Both a session and a room are required; the client's SDP from the config becomes the
        // remote SDP, and any failure is reported as ROOM_UPDATE with the config attached as info.
        if (mediaSession != null && room != null) {
            //process if media session exists and is a part of a room
            try {
                //set remote sdp
                mediaSession.setRemoteSdp(roomConfig.getSdp());
            } catch (Exception e) {
                log.warn("Failed to set remote sdp, " + e.getMessage());
                notifyOperationFailed(client, roomConfig.getName(), OperationType.ROOM_UPDATE, e.getMessage(), roomConfig);
            }
        } else {
            log.warn("Failed to update room state, mediaSession==" + mediaSession + " room==" + room);
            notifyOperationFailed(client, roomConfig.getName(), OperationType.ROOM_UPDATE, "Bad state", roomConfig);
        }
    }

    public void muteTrack(IClient client, TrackInfo trackInfo) {
        log.info("muteTrack " + trackInfo + " room " + room);
        // Ignored when not in a room; getMute() is unboxed here, so the track info must carry a
        // mute value.
        if (room != null) {
            //mute track
            room.setMediaState(mediaSession, trackInfo.getId(), trackInfo.getMute().booleanValue());
        }
    }

    public void changeQuality(IClient client, TrackInfo trackInfo) {
        // Silently ignored unless both a room and a session exist; the quality and tid strings are
        // passed through unchanged.
        if (room != null && mediaSession != null) {
            room.publish(mediaSession, trackInfo.getId(), trackInfo.getQuality(), trackInfo.getTid());
        }
    }

    public void destroyRoom(IClient client, RoomConfig roomConfig) {
        log.info("destroyRoom " + roomConfig);

        // Only the room the client is currently in can be destroyed, and both rejections send the
        // same "Room is not available" message.
        if (room == null) {
            log.warn("Can't destroy room that is null");
            notifyOperationFailed(client, roomConfig.getName(), OperationType.ROOM_DESTROY, "Room is not available", roomConfig);
            return;
        }

        // For example, a client in room "a" asking to destroy "b" gets a warning and a
        // ROOM_DESTROY failure, and nothing is destroyed.
        String roomName = room.getRoomName();
        if (roomName == null || !roomName.equals(roomConfig.getName())) {
            log.warn("Can't destroy room " + roomConfig.getName() + ", client is in room " + roomName);
            notifyOperationFailed(client, roomConfig.getName(), OperationType.ROOM_DESTROY, "Room is not available", roomConfig);
            return;
        }

        RoomManager.getInstance().destroyRoom(roomName);
    }

    public void leaveRoom(IClient client, RoomConfig roomConfig) {
        log.info("leaveRoom " + roomConfig);
        // Does nothing when not joined; the room and session fields are not cleared here.
        if (room != null && mediaSession != null) {
            room.leave(mediaSession);
        }
    }

    /**
     * Info is optional: createRoom and joinRoom pass null, while update and destroy attach the
     * request config.
     */
    protected void notifyOperationFailed(IClient client, String roomName, OperationType failedOperation, String message, Object info) {
        OperationFailedEvent operationFailedEvent = new OperationFailedEvent(roomName, failedOperation, message);
        operationFailedEvent.setInfo(info);
        client.call(SFU_CALLBACK_STRING, operationFailedEvent);
    }
}
