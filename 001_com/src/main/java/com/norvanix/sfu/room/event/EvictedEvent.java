package com.norvanix.sfu.room.event;

/**
 * "EVICTED" event: the participant with this peer id was evicted from the room.
 */
public class EvictedEvent extends AbstractRoomEvent {

    private String info;

    /**
     * The peer id is carried in info; room name is the second argument.
     */
    public EvictedEvent(String peerId, String roomName) {
        super(RoomEventType.EVICTED, roomName);
        this.info = peerId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
