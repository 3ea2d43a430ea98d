/*
 * Serializable holder for a filter's URI and status strings, with a plain getter and setter for
 * each.
 */
package com.norvanix.server.commons.rmi.data;

import java.io.Serializable;

public interface IAgentFilter extends Serializable {
    public String getUri();

    public void setUri(String uri);

    public String getStatus();

    public void setStatus(String status);
}
