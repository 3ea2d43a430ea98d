/*
 * Keeps agents keyed by filter. AgentConnector looks agents up and creates them through it, and
 * BaseAgent.shutdown removes itself from it. The default checkURI parses a remote URL and rejects
 * it when it cannot be parsed or has no host, calling onPlayFailed before it throws
 * UrlConflictException.
 */
package com.norvanix.server.remote;

import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;

import java.net.URI;
import java.net.URISyntaxException;

public interface AgentStorage {
    Agent createAgent(AgentFilter filter, AgentRole role, AgentListener listener, String key) throws Exception;

    Agent get(AgentFilter filter);

    Agent removeAgent(Agent agent);

    default URI checkURI(String remoteURL, AgentListener listener) throws UrlConflictException {
        URI uri;
        try {
            uri = new URI(remoteURL);
            // A string such as "stream1" parses as a relative URI but has no host, so it is
            // rejected here just like a syntax error.
            if (uri.getHost() == null) {
                listener.onPlayFailed("Bad URI");
                throw new UrlConflictException("Bad URI");
            }
            return uri;
        } catch (URISyntaxException e) {
            listener.onPlayFailed("Bad URI");
            throw new UrlConflictException("Bad URI");
        }
    }
}
