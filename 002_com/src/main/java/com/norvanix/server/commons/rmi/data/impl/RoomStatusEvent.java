/*
 * Describes a change in a room: the room name, a status string, the owner as a key-value map, an
 * optional stream name, extra data and a time kept as text. All fields are plain references. Both
 * maps are shared with whoever passed them in, not copied.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IRoomStatusEventParams;
import java.util.Map;

/**
 * A change in a room, reported to the application.
 */
public class RoomStatusEvent extends Context implements IRoomStatusEventParams {

    private String room;
    private String status;
    private Map<String, Object> owner;
    private String streamName;
    private Map<String, Object> data;
    private String time;

    public RoomStatusEvent() {
    }

    /**
     * Sets only room, status and owner; streamName, data and time stay null until their setters
     * run. The no-argument constructor leaves every field null.
     */
    public RoomStatusEvent(String room, String status, Map<String, Object> owner) {
        this.room = room;
        this.status = status;
        this.owner = owner;
    }

    @Override
    public String getRoom() {
        return room;
    }

    @Override
    public void setRoom(String room) {
        this.room = room;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public Map<String, Object> getOwner() {
        return owner;
    }

    @Override
    public void setOwner(Map<String, Object> owner) {
        this.owner = owner;
    }

    @Override
    public String getStreamName() {
        return streamName;
    }

    @Override
    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    @Override
    public String getTime() {
        return time;
    }

    @Override
    public void setTime(String time) {
        this.time = time;
    }
}
