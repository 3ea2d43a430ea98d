/*
 * Carries a room name and a map of values for that room's participants, on top of Context. The map
 * is stored and returned by reference, so later changes by the caller show through.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IRoomDataParams;
import java.util.Map;

/**
 * Data sent to the participants of a room.
 */
public class RoomData extends Context implements IRoomDataParams {

    private String name;
    private Map<String, Object> data;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
