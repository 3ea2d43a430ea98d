/*
 * An SFU_MESSAGE_STATE event that carries an SFUMessageStatus as it is passed in.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUMessageStatus;

/**
 * Wrapper for {@link SFUMessageStatus} data class
 *
 */
public class SFUMessageStatusEvent extends AbstractRoomEvent {

    private SFUMessageStatus status;

    public SFUMessageStatusEvent(SFUMessageStatus status) {
        // The one-argument base constructor leaves the room name at its empty default.
        super(RoomEventType.SFU_MESSAGE_STATE);
        this.status = status;
    }

    public SFUMessageStatus getStatus() {
        return status;
    }

    public void setStatus(SFUMessageStatus status) {
        this.status = status;
    }
}
