/*
 * An SFU_MESSAGE event that carries an SFUMessage unchanged.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUMessage;

/**
 * Wrapper for {@link SFUMessage} data class
 *
 */
public class SFUMessageEvent extends AbstractRoomEvent {

    private SFUMessage message;

    public SFUMessageEvent(SFUMessage msg) {
        // The one-argument base constructor gives this event the default empty room name.
        super(RoomEventType.SFU_MESSAGE);
        this.message = msg;
    }

    public SFUMessage getMessage() {
        return message;
    }

    public void setMessage(SFUMessage message) {
        this.message = message;
    }
}
