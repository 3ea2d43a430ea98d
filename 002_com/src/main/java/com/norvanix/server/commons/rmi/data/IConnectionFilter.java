/*
 * Log level and client version strings for a connection filter; unlike most types here, it does
 * not extend Serializable.
 */
package com.norvanix.server.commons.rmi.data;

public interface IConnectionFilter {
    public String getLogLevel();

    public void setLogLevel(String level);

    public String getClientVersion();

    public void setClientVersion(String version);
}
