package com.norvanix.sfu.room.event;

/**
 * "JOINED" event: the participant with this peer id has joined the room.
 */
public class JoinedEvent extends AbstractRoomEvent {

    private String info;

    /**
     * Argument order is peer id, then room name; swapping them still compiles.
     */
    public JoinedEvent(String peerId, String roomName) {
        super(RoomEventType.JOINED, roomName);
        this.info = peerId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
