package com.norvanix.server.commons.rmi.data;

import java.io.Serializable;

/**
 * Base of most param types; Serializable because these objects cross process boundaries.
 */
public interface IContext extends Serializable {

    /**
     * Session id
     *
     * @return session id
     */
    public String getSessionId();

    /**
     * Set session identifier
     *
     * @param sessionId session identifier
     */
    public void setSessionId(String sessionId);

    /**
     * Session application key.
     *
     * @return application key
     */
    public String getAppKey();

    /**
     * Set application key.
     *
     * @param appKey application key
     */
    public void setAppKey(String appKey);

    /**
     * Node id
     */
    public String getNodeId();

    /**
     * Set node id (node.id)
     *
     * @param node_id - server node id
     */
    public void setNodeId(String node_id);

    /**
     * Indicates if two context objects should be assumed to belong to the same context
     *
     * @param context
     * @return true if context objects belong to the same context
     */
    public boolean contextEquals(IContext context);

    /**
     * Copy user-defined fields of the provided object over this object
     *
     * @param o
     */
    public void override(IContext o);
}
