package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.Message;

/**
 * "MESSAGE" event: a participant sent a message to the room.
 */
public class MessageEvent extends AbstractRoomEvent {

    private Message info;

    /**
     * The message comes first and the room name second, as in the peer id events.
     */
    public MessageEvent(Message message, String roomName) {
        super(RoomEventType.MESSAGE, roomName);
        this.info = message;
    }

    public Message getInfo() {
        return info;
    }

    public void setInfo(Message info) {
        this.info = info;
    }
}
