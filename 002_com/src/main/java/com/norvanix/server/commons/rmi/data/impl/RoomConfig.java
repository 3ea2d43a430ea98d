package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IRoomConfigParams;

/**
 * The room a client subscribes to or leaves.
 */
public class RoomConfig extends Context implements IRoomConfigParams {

    /**
     * Null until set, since no constructor takes the name.
     */
    private String name;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
}
