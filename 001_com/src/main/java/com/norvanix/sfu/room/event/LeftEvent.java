package com.norvanix.sfu.room.event;

/**
 * "LEFT" event: the participant with this peer id has left the room.
 */
public class LeftEvent extends AbstractRoomEvent {

    private String info;

    /**
     * Both arguments are strings, so swapping peer id and room name still compiles.
     */
    public LeftEvent(String peerId, String roomName) {
        super(RoomEventType.LEFT, roomName);
        this.info = peerId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
