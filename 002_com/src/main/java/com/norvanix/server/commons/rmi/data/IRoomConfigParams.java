/*
 * Room configuration within an IContext, carrying only the room name.
 */
package com.norvanix.server.commons.rmi.data;

/**
 * Room config params
 */
public interface IRoomConfigParams extends IContext {

    public String getName();

    public void setName(String name);
}
