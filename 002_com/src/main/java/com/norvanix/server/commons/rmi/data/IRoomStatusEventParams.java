/*
 * Room status event within an IContext: room, status, owner and stream name, plus a data map.
 */
package com.norvanix.server.commons.rmi.data;

import java.util.Map;

/**
 * Room status event params
 */
public interface IRoomStatusEventParams extends IContext {

    public String getRoom();

    public void setRoom(String room);

    public String getStatus();

    public void setStatus(String status);

    /**
     * The owner is an untyped map rather than a fixed type.
     */
    public Map<String, Object> getOwner();

    public void setOwner(Map<String, Object> owner);

    public String getStreamName();

    public void setStreamName(String streamName);

    public Map<String, Object> getData();

    public void setData(Map<String, Object> data);

    /**
     * Time is a plain String, not a Date, so its format is whatever the producer writes.
     */
    public String getTime();

    public void setTime(String time);
}
