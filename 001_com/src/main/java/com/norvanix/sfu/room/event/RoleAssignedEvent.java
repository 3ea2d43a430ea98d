package com.norvanix.sfu.room.event;

import com.norvanix.sfu.aaa.model.Role;

/**
 * "ROLE_ASSIGNED" event: the participant with this peer id got a new role in the room.
 */
public class RoleAssignedEvent extends AbstractRoomEvent {

    /**
     * Unlike the other peer events, the peer id has its own field, and neither field has a setter.
     */
    private String peerId;
    private Role role;

    public RoleAssignedEvent(String peerId, Role role, String roomName) {
        super(RoomEventType.ROLE_ASSIGNED, roomName);
        this.peerId = peerId;
        this.role = role;
    }

    public String getPeerId() {
        return peerId;
    }

    public Role getRole() {
        return role;
    }
}
