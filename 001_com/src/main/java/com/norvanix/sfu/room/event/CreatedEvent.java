package com.norvanix.sfu.room.event;

/**
 * "CREATED" event: the room was created; info is the invite path of the room.
 */
public class CreatedEvent extends AbstractRoomEvent {

    private String info;

    /**
     * Room name comes first here, unlike the peer id events, which take it second.
     */
    public CreatedEvent(String roomName, String invite) {
        super(RoomEventType.CREATED, roomName);
        this.info = invite;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
