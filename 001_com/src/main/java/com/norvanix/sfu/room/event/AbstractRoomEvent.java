package com.norvanix.sfu.room.event;

/**
 * Abstract base class for room events.
 * Must be always extended with a custom class according to a custom event type.
 *
 */
public abstract class AbstractRoomEvent {

    /**
     * Custom event type.
     */
    private final RoomEventType type;
    private final String roomName;

    /**
     * Constructor required to create a custom event with a given type.
     *
     * @param type event type
     * @param roomName name of the room
     */
    public AbstractRoomEvent(RoomEventType type, String roomName) {
        this.type = type;
        this.roomName = roomName;
    }

    /**
     * With no room name given, the room name is the empty string. This is used by events that are
     * not tied to a room.
     */
    public AbstractRoomEvent(RoomEventType type) {
        this(type,"");
    }

    /** Event type */
    public RoomEventType getType() {
        return type;
    }

    public String getRoomName() {
        return roomName;
    }
}
