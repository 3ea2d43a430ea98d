package com.norvanix.sfu.room.event;

/**
 * "DETACHED" event: the receiving participant was detached from the room.
 */
public class DetachedEvent extends AbstractRoomEvent {

    private String info;

    /**
     * Peer id comes first and room name second, the reverse of the superclass call.
     */
    public DetachedEvent(String peerId, String roomName) {
        super(RoomEventType.DETACHED, roomName);
        this.info = peerId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
