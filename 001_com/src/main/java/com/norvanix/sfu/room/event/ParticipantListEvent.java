package com.norvanix.sfu.room.event;

import java.util.List;

/**
 * "PARTICIPANT_LIST" event: peer ids of the participants already in the room.
 */
public class ParticipantListEvent extends AbstractRoomEvent {

    private List<String> info;

    public ParticipantListEvent(List<String> participants, String roomName) {
        super(RoomEventType.PARTICIPANT_LIST, roomName);
        // The caller's list is stored as given, so later changes to it show in the event.
        this.info = participants;
    }

    public List<String> getInfo() {
        return info;
    }

    public void setInfo(List<String> info) {
        this.info = info;
    }
}
