package com.norvanix.server.commons.rmi.data;

/**
 * Logs request parameters
 */
public interface ILogParams extends IContext {

    /**
     * Get server logs
     *
     * @return server logs/messages
     */
    String getLogs();

    /**
     * Set server logs
     *
     * @param logs server logs
     */
    void setLogs(final String logs);
}
