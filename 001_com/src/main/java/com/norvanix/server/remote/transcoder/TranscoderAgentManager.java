/*
 * Keeps a process-wide registry of transcoder agents keyed by the URI parsed from each filter.
 * createAgent refuses a URI that a registered agent already matches, builds the agent type chosen
 * by the URI scheme and stores it; unregister and removeAgent later drop it by the agent's own
 * URI. Loops over the map hold the map's monitor so they don't interleave with puts and removes.
 */
package com.norvanix.server.remote.transcoder;

import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.AgentStorage;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranscoderAgentManager implements AgentStorage {
    private static Logger logger = LoggerFactory.getLogger("TranscoderAgents");

    private static TranscoderAgentManager instance = null;
    private final Map<URI, TranscoderAgent> agents = Collections.synchronizedMap(new HashMap<>());

    /**
     * Lazily creates the single instance; the static synchronized modifier stops two threads from
     * each creating one.
     */
    public synchronized static TranscoderAgentManager getInstance() {
        if (instance == null) {
            instance = new TranscoderAgentManager();
        }
        return instance;
    }

    /**
     * Gather all registered agents into a single collection
     *
     * @return {@code Collection} of registered agent instances
     */
    public Collection<TranscoderAgent> getAgents() {
        synchronized (agents) {
            // The copy lets callers iterate without holding the map's lock.
            return new HashSet<>(agents.values());
        }
    }

    @Override
    public TranscoderAgent createAgent(AgentFilter agentFilter, AgentRole context, AgentListener callbacks, String appKey) throws Exception {
        // The duplicate check goes through matchesByUri on each agent rather than a key lookup,
        // and it runs before the URI is parsed. A malformed URI that no agent matches then fails
        // in the URI constructor below.
        if (findFirstByUri(agentFilter.getUri()) != null) {
            logger.warn("TranscoderAgent already exists " + agentFilter);
            throw new StreamConflictException("TranscoderAgent already exists with uri " + agentFilter.getUri());
        }
        URI uri = new URI(agentFilter.getUri());
        // An unrecognised scheme gives null, which is returned to the caller as is.
        TranscoderAgent transcoderAgent = createAgentByScheme(uri, agentFilter, callbacks);
        synchronized (agents) {
            // Nothing is stored when the scheme is not recognised.
            if (transcoderAgent != null) {
                agents.put(uri, transcoderAgent);
            }
        }
        return transcoderAgent;
    }

    private TranscoderAgent createAgentByScheme(URI uri, AgentFilter agentFilter, AgentListener callbacks) throws Exception {
        if ("transcoder".equals(uri.getScheme())) {
            return new TranscoderAgent(agentFilter, callbacks);
        }
        if ("transcoder2".equals(uri.getScheme())) {
            return new TranscoderAgent2(agentFilter, callbacks);
        }
        return null;
    }

    /**
     * Unregister agent from AgentStorage
     *
     * @param transcoderAgent TranscoderAgent to unregister
     * @return TranscoderAgent if TranscoderAgent is registered, null if TranscoderAgent is not registered
     */
    public TranscoderAgent unregister(TranscoderAgent transcoderAgent) {
        synchronized (agents) {
            // Only an agent still present is removed; for one already gone this returns null
            // without touching whatever is now stored under its URI.
            if (agents.containsValue(transcoderAgent)) {
                return agents.remove(transcoderAgent.getUri());
            }
            return null;
        }
    }

    /**
     * Find transcoder client by filter
     *
     * @param filter filter for search
     * @return list of transcoder clients
     */
    public List<TranscoderAgent> findAgents(AgentFilter filter) {
        List<TranscoderAgent> result = new ArrayList<>();
        synchronized (agents) {
            for (TranscoderAgent agent : agents.values()) {
                if (agent.matchesByFilter(filter)) {
                    result.add(agent);
                }
            }
            return result;
        }
    }

    /**
     * Find transcoder client by uri
     *
     * @param uri search key
     * @return transcoder client
     */
    public TranscoderAgent findByUri(URI uri) {
        // A single get needs no explicit block, since the synchronized map locks each call itself.
        return agents.get(uri);
    }

    /**
     * Find first transcoder client by uri
     *
     * @param name search string
     * @return transcoder client
     */
    public TranscoderAgent findFirstByUri(String name) {
        synchronized (agents) {
            for (TranscoderAgent agent : agents.values()) {
                // Returns the first match in HashMap iteration order, which is unspecified, so
                // with several matches the agent returned can differ.
                if (agent.matchesByUri(name)) {
                    return agent;
                }
            }
            return null;
        }
    }

    @Override
    public TranscoderAgent get(AgentFilter filter) {
        synchronized (agents){
            for (TranscoderAgent agent: agents.values()){
                // Same ordering caveat as findFirstByUri: with several matching agents, which one
                // is returned isn't fixed.
                if (agent.matchesByFilter(filter)){
                    return agent;
                }
            }
        }
        return null;
    }

    @Override
    public Agent removeAgent(Agent agent) {
        // The cast throws ClassCastException for an agent that is not a TranscoderAgent.
        return unregister((TranscoderAgent) agent);
    }

}
