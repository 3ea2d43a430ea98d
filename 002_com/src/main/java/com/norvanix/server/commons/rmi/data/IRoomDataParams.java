/*
 * A room name plus a free-form map of room data within an IContext.
 */
package com.norvanix.server.commons.rmi.data;

import java.util.Map;

/**
 * Room data params
 */
public interface IRoomDataParams extends IContext {

    public String getName();

    public void setName(String name);

    public Map<String, Object> getData();

    public void setData(Map<String, Object> data);
}
