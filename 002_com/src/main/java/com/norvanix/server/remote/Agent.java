/*
 * Contract for a stream agent that is also an IWSClient: init takes a stream profile, addListener
 * reports ADDED, READY_TO_PLAY or FAILED, and agents can be matched by filter or URI.
 */
package com.norvanix.server.remote;

import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.commons.rmi.data.IAgentFilter;

public interface Agent extends IWSClient {
    AgentRole getRole();

    AgentState getAgentState();

    String getLocalStreamName();

    void play();

    void init(IStreamProfile profile) throws AgentInitException;

    void shutdown();

    AddListenerResult addListener(AgentListener listener);

    boolean matchesByFilter(IAgentFilter filter);

    boolean matchesByUri(String uri);
}
