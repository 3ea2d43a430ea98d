package com.norvanix.sfu.room.authorization;

import com.norvanix.sfu.aaa.model.Role;
import com.norvanix.sfu.room.RoomApi;
import com.norvanix.sfu.room.event.RoleAssignedEvent;
import com.norvanix.sfu.session.SfuSession;
import com.norvanix.sfu.zclient.JoinRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores information about all sfu sessions and roles in the room.
 *
 */
public class RoomSession {

    private final RoomApi room;
    private final Map<SfuSession, Role> roles;
    private final RoomAccessManager accessManager;
    private final String sessionId;
    /**
     * Is room join authorization enabled for this room.
     * If set true then every new participant will join the waiting list first.
     */
    private boolean authorizationRequired = true;

    public RoomSession(RoomApi room) {
        this.room = room;
        this.roles = new ConcurrentHashMap<>();
        this.accessManager = new RoomAccessManager(room);
        this.sessionId = JoinRegistry.getInstance().createTicket(room);
    }

    /**
     * Assign a role to a participant
     * @param session a participant for a role
     * @param role a valid role
     */
    public void assignRole(SfuSession session, Role role) {
        // The role map is keyed by session identity, so assigning again replaces the previous
        // role. The access manager then updates waiting list subscription to match, and the client
        // is told its new role.
        roles.put(session, role);
        accessManager.applyRole(session, role);
        session.getLocalEndpoint().send(new RoleAssignedEvent(session.getPeerId(), role, room.getRoomName()));
    }

    /**
     * Get role of a participant
     * @param session a SfuSession of a participant
     * @return the assigned role or null
     */
    public Role getRole(SfuSession session) {
        return roles.get(session);
    }

    /**
     * Add a session to the waiting list, or authorize it at once if authorization is not required.
     *
     * @param session     a session to process authorization for
     * @param callback a listener for a joined participant
     */
    public void requestAuthorization(SfuSession session, AuthorizationListener callback) {
        // Every joiner starts as PARTICIPANT. This drops it from the waiting list subscribers,
        // even if it had earlier been given OWNER or ADMIN.
        assignRole(session, Role.PARTICIPANT);
        if (authorizationRequired) {
            accessManager.addToWaitingList(session, callback);
        } else {
            // With authorization off, the callback runs synchronously on the caller's thread and
            // the session is never put on the waiting list.
            callback.onAuthorization(true, room);
        }
    }

    /**
     * Grant access to the room for a waiting participant
     *
     * @param participantName a label or nickname
     */
    public void authorize(String participantName) {
        accessManager.authorizeParticipant(participantName);
    }

    /**
     * Reject a waiting participant
     *
     * @param participantName a label or nickname
     */
    public void reject(String participantName) {
        accessManager.reject(participantName);
    }

    /**
     * Remove a participant from the waiting list, remove assigned role and unpublish its tracks
     *
     * @param session a participant SfuSession
     */
    public void removeParticipant(SfuSession session) {
        roles.remove(session);
        accessManager.removeParticipant(session);
    }

    /**
     * Add tracks of a participant to a requester session
     *
     * @param session  a session to add tracks to
     * @param peerId   a participant with tracks
     */
    public void addTracks(SfuSession session, String peerId) {
        accessManager.addTracksTo(session, peerId);
    }

    public void removeTracks(SfuSession session, String peerId){
        accessManager.removeTracksFrom(session, peerId);
    }

    public boolean isWaitingListEmpty() {
        return accessManager.isWaitingListEmpty();
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean setAuthorizationRequired(boolean authorizationRequired) {
        // The flag can only change while nobody is waiting, so no pending request is left under a
        // mode different from the one it joined in. Returns false when the change is refused.
        if (!accessManager.isWaitingListEmpty()) {
            return false;
        }
        this.authorizationRequired = authorizationRequired;
        return true;
    }

    public void close() {
        // Waiting sessions are rejected before the room's join tickets are removed.
        accessManager.rejectAll();
        JoinRegistry.getInstance().removeTickets(room);
    }
}
