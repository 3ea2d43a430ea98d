package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUUser;

import java.util.HashSet;
import java.util.Set;

/**
 * Event shares data of room users that are currently
 * waiting for join authorization.
 */
public class SFUWaitingListEvent extends AbstractRoomEvent {

    /**
     * Starts as an empty mutable set. RoomAccessManager fills it through getUsers before sending.
     */
    private Set<SFUUser> users = new HashSet<>();

    public SFUWaitingListEvent(String roomName) {
        super(RoomEventType.SFU_WAITING_LIST, roomName);
    }

    public Set<SFUUser> getUsers() {
        return users;
    }

    public void setUsers(Set<SFUUser> users) {
        this.users = users;
    }
}
