/*
 * Keeps the RTMP pull agents of the process in one shared instance, keyed by each agent's client
 * id. Agents are created only when no existing agent matches the filter, so the match rules in
 * RtmpAgent.matchesByFilter decide what counts as a duplicate. Every instance method is
 * synchronized, so lookups, creation and removal do not interleave.
 */
package com.norvanix.server.remote.rtmpagent;

import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.AgentStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtmpAgentManager implements AgentStorage {

    private static Logger log = LoggerFactory.getLogger("WebRTCAgents");
    private static RtmpAgentManager instance = null;
    /**
     * Keyed by client id. It is only read or changed inside synchronized methods, so it is also
     * guarded by the manager's own lock.
     */
    private Map<String, RtmpAgent> agents = Collections.synchronizedMap(new HashMap<String, RtmpAgent>());

    public static synchronized RtmpAgentManager getInstance() {
        if (instance == null) {
            instance = new RtmpAgentManager();
        }
        return instance;
    }

    public synchronized Collection<RtmpAgent> getAgents() {
        // Returns a read-only copy, so later adds or removes do not change a collection already
        // handed out.
        return Collections.unmodifiableCollection(new ArrayList<>(agents.values()));
    }

    @Override
    public synchronized Agent createAgent(AgentFilter filter,
                                           AgentRole agentContext,
                                           AgentListener agentCallbacks, String sessionId) {
        // A null filter matches every agent, so it is refused whenever any agent exists.
        List<RtmpAgent> result = findAgents(filter);
        if (result.size() > 0) {
            log.error("RtmpAgent already exists " + filter);
            return null;
        } else {
            try {
                String originUri = filter.getUri();
                checkURI(originUri, agentCallbacks);
                RtmpAgent agent = new RtmpAgent(filter, agentContext, agentCallbacks);
                agents.put(agent.getClientId(), agent);
                return agent;
            } catch (Exception e) {
                log.error("Can't create RtmpAgent", e);
                return null;
            }
        }
    }

    public synchronized List<RtmpAgent> findAgents(AgentFilter filter) {
        List<RtmpAgent> result = new ArrayList<>();
        for (RtmpAgent agent : agents.values()) {
            if (agent.matchesByFilter(filter)) {
                result.add(agent);
            }
        }
        return result;
    }

    @Override
    public synchronized RtmpAgent removeAgent(Agent agent) {
        return agents.remove((agent.getClientId()));
    }

    @Override
    public synchronized Agent get(AgentFilter filter) {
        // Returns the first match in the map's order. A HashMap has no fixed order, so with
        // several matches the one returned is not predictable.
        for (RtmpAgent agent : agents.values()) {
            if (agent.matchesByFilter(filter)) {
                return agent;
            }
        }
        return null;
    }

}
