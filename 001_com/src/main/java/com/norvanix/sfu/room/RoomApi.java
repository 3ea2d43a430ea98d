package com.norvanix.sfu.room;

import com.norvanix.sfu.logging.LogProvider;
import com.norvanix.sfu.routing.RouteManager;
import com.norvanix.sfu.room.event.data.ControlMessage;
import com.norvanix.sfu.room.exception.RestrictedAccessException;
import com.norvanix.sfu.session.SfuSession;
import com.norvanix.sfu.stats.RoomStats;

/**
 * Room Interface
 * This interface is used by control and data handlers
 */
public interface RoomApi {

    /**
     * Create Room
     * @param nickname Room supervisor name
     * @param name Room name
     */
    static RoomApi createRoom(String nickname, String name) {
        // Every call returns a new room; nothing here checks whether a room with this name already
        // exists.
        return new DefaultRoom(nickname, name);
    }

    // Add room event listener
    void addListener(RoomListener listener);

    // Remove listener from room
    void removeListener(RoomListener listener);

    /**
     * Join session as participant to room (can be broadcaster)
     *
     * @param session - Session
     * @param nickName - String
     * @throws RestrictedAccessException if access to the room is restricted
     */
    void join(SfuSession session, String nickName) throws RestrictedAccessException;

    /**
     * Leave room
     *
     * @param session - Session
     */
    void leave(SfuSession session);

    /**
     * Kick participant from room
     *
     * @param session - Session
     */
    void kickParticipant(SfuSession session);

    /**
     * Create outgoing stream
     *
     * @param session - Session
     */
    void publish(SfuSession session, String id, String pc, String sdp);

    /**
     * Send media state update
     *
     * @param session Session
     * @param action audio/video
     * @param state on/off
     */
    void setMediaState(SfuSession session, String action, boolean state);

    /**
     * Remove participant by private id
     *
     * @param sessionId - Private id
     */
    void removeParticipantById(String sessionId);

    /**
     * Close room
     */
    void close();

    /**
     * Send message to room participants
     *
     * @param session Sender session
     * @param msg Message text
     */
    void sendMessage(SfuSession session, String msg);


    /**
     * Send control message to room users
     *
     * @param session Sender session
     * @param control ControlMessage
     */
    void sendControl(SfuSession session, ControlMessage control);

    //region <Accessors>

    LogProvider getConfig();

    /**
     * Room statistics; the interface places no constraint on whether the same object is returned
     * each time.
     */
    RoomStats getStats();

    /**
     * Get room name
     * @return room
     */
    String getRoomName();

    /**
     * Get room id
     * @return id
     */
    String getRoomId();

    /**
     * Is room has recording active
     * @return recording state
     */
    Boolean isRecording();

    /**
     * Participants count
     * @return size
     */
    int getParticipantCount();


    /**
     * Get participant by private identifier
     *
     * @param sessionId - Private identifier
     * @return SfuSession
     */
    SfuSession getParticipant(String sessionId);


    /**
     * Get room history log
     * @return RouteManager
     */
    RouteManager getHistory();

    //endregion
}
