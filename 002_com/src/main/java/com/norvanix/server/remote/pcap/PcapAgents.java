/*
 * Keeps the process-wide registry of PcapAgent instances, keyed by client id, behind a lazily
 * created singleton. createAgent constructs and stores an agent, removeAgent drops it, and get and
 * findByFilter scan the stored agents with matchesByFilter. The map is synchronized, and the
 * mutating and scanning methods also lock this instance.
 */
package com.norvanix.server.remote.pcap;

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

public class PcapAgents implements AgentStorage {

    private static Logger log = LoggerFactory.getLogger("PcapAgents");

    /**
     * Created on the first getInstance call; that method is synchronized, so concurrent first
     * calls share one instance.
     */
    private static PcapAgents singleton = null;

    /**
     * Keyed by each agent's client id, the key used by both createAgent and removeAgent.
     */
    private Map<String, PcapAgent> agents = Collections.synchronizedMap(new HashMap<String, PcapAgent>());

    public static synchronized PcapAgents getInstance() {
        if (PcapAgents.singleton == null) {
            PcapAgents.singleton = new PcapAgents();
        }
        return singleton;
    }

    public Collection<PcapAgent> getAgents() {
        // A read-only view backed by the map, so later additions and removals show through it.
        return Collections.unmodifiableCollection(agents.values());
    }

    @Override
    public synchronized Agent createAgent(AgentFilter filter, AgentRole role, AgentListener listener, String version) {
        // Refuses to create an agent when an existing one matches the filter; both that case and a
        // constructor exception give null, with the error logged.
        List<PcapAgent> found = findByFilter(filter);
        if (found.size() > 0) {
            PcapAgents.log.error("PcapAgent already exists " + filter);
            return null;
        }
        try {
            PcapAgent agent = new PcapAgent(filter, listener);
            agents.put(agent.getClientId(), agent);
            return agent;
        } catch (Exception e) {
            log.error("Can't create WebRTCAgent", e);
        }
        return null;
    }

    public synchronized List<PcapAgent> findByFilter(AgentFilter filter) {
        List<PcapAgent> allowed = new ArrayList<>();
        for (PcapAgent agent : agents.values()) {
            if (agent.matchesByFilter(filter)) {
                allowed.add(agent);
            }
        }
        return allowed;
    }

    @Override
    public synchronized PcapAgent removeAgent(Agent agent) {
        // Removal uses the client id, the same key createAgent stored under, and returns null if
        // the agent is absent.
        return agents.remove(agent.getClientId());
    }

    @Override
    public synchronized PcapAgent get(AgentFilter filter) {
        // Returns the first match in the map's iteration order, which a HashMap does not fix.
        for (PcapAgent agent : agents.values()) {
            if (agent.matchesByFilter(filter)) {
                return agent;
            }
        }
        return null;
    }
}
