/*
 * Keeps transcoder agents in one lazily created registry, keyed by parsed URI in a synchronized
 * map. createAgent rejects a URI that an existing agent already matches, builds the agent class
 * named by the URI scheme, and stores it. Lookups and unregistering work like the RTSP registry:
 * they scan or remove while holding the map's monitor.
 */
package com.norvanix.server.remote.transcoder;

import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.Agent;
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

public class TranscoderAgentRegistry implements AgentStorage {

    private static Logger LOG = LoggerFactory.getLogger("TranscoderAgents");

    private static TranscoderAgentRegistry instance = null;

    /**
     * Methods that iterate over the values hold this map's own monitor, since the synchronized
     * wrapper protects only single calls.
     */
    private final Map<URI, TranscoderAgent> agents = Collections.synchronizedMap(new HashMap<URI, TranscoderAgent>());

    public synchronized static TranscoderAgentRegistry getInstance() {
        if (instance == null) {
            instance = new TranscoderAgentRegistry();
        }
        return instance;
    }

    public Collection<TranscoderAgent> getAgents() {
        synchronized (agents) {
            // This returns a snapshot copy that callers can iterate over without holding the lock.
            return new HashSet<>(agents.values());
        }
    }

    @Override
    public TranscoderAgent createAgent(AgentFilter transcoderConfig, AgentRole role, AgentListener listener, String sessionId) throws Exception {
        // The duplicate test asks each stored agent to match the raw string, and it runs before
        // the string is parsed, so a duplicate fails with StreamConflictException even if the
        // string is malformed.
        if(findByUri(transcoderConfig.getUri()) != null) {
            LOG.warn("TranscoderAgent already exists " + transcoderConfig);
            throw new StreamConflictException("TranscoderAgent already exists with uri " + transcoderConfig.getUri());
        }

        // A malformed string throws URISyntaxException here, which propagates to the caller
        // through the throws clause.
        URI uri = new URI(transcoderConfig.getUri());
        // Unknown schemes yield null, which is returned but not stored.
        TranscoderAgent transcoderAgent = createByScheme(uri, transcoderConfig, listener);
        synchronized (agents) {
            if (transcoderAgent != null) {
                // Entries are keyed by the parsed URI, so getByUri finds an agent only with an
                // equal URI.
                agents.put(uri, transcoderAgent);
            }
        }

        return transcoderAgent;
    }

    public TranscoderAgent unregisterAgent(TranscoderAgent agent) {
        synchronized (agents) {
            // The containsValue guard keeps an agent that was replaced or never stored from
            // removing another agent registered under the same URI.
            if (agents.containsValue(agent)) {
                return agents.remove(agent.getUri());
            }
            return null;
        }
    }

    /**
     * The result lists every agent accepted by matchesByFilter; it is empty, never null, when none
     * match.
     */
    public List<TranscoderAgent> findAgents(AgentFilter filter) {
        List<TranscoderAgent> result = new ArrayList<>();
        synchronized (agents) {
            for (TranscoderAgent config : agents.values()) {
                if (config.matchesByFilter(filter)) {
                    result.add(config);
                }
            }
        }
        return result;
    }

    public TranscoderAgent getByUri(URI uri) {
        return agents.get(uri);
    }

    /**
     * This is a linear scan that returns the first agent whose matchesByUri accepts the string.
     * The order is unspecified when several match.
     */
    public TranscoderAgent findByUri(String uri) {
        synchronized (agents) {
            for (TranscoderAgent transcoderAgent : agents.values()) {
                if (transcoderAgent.matchesByUri(uri)) {
                    return transcoderAgent;
                }
            }
            return null;
        }
    }

    @Override
    public TranscoderAgent get(AgentFilter filter) {
        synchronized (agents) {
            for (TranscoderAgent transcoderAgent : agents.values()) {
                if (transcoderAgent.matchesByFilter(filter)) {
                    return transcoderAgent;
                }
            }
            return null;
        }
    }

    @Override
    public Agent removeAgent(Agent agent) {
        // Any Agent that is not a TranscoderAgent fails this cast with ClassCastException.
        return unregisterAgent((TranscoderAgent) agent);
    }

    private TranscoderAgent createByScheme(URI uri, AgentFilter agentFilter, AgentListener listener) throws Exception {
        if ("transcoder".equals(uri.getScheme())) {
            return new TranscoderAgent(agentFilter, listener);
        } else if("transcoder2".equals(uri.getScheme())) {
            return new TranscoderAgent2(agentFilter, listener);
        }
        return null;
    }

}
