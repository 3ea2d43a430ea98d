/*
 * An SFU_USER_LIST event that holds the given list of SFUUser entries.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUUser;

import java.util.List;

public class SFUUserListEvent extends AbstractRoomEvent {

    private List<SFUUser> list;

    public SFUUserListEvent(List<SFUUser> list) {
        // No room name is passed, so it stays at the base class's empty default.
        super(RoomEventType.SFU_USER_LIST);
        this.list = list;
    }

    public List<SFUUser> getList() {
        return list;
    }

    public void setList(List<SFUUser> list) {
        this.list = list;
    }
}
