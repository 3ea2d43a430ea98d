package com.norvanix.server.remote.rtsp;

import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.RtspAgentFilter;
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

/**
 * Rtsp Agent manager.
 * Keeps registered rtsp agents in a map keyed by URI
 *
 * */

public class RtspAgentManager implements AgentStorage {
    private static Logger logger = LoggerFactory.getLogger("RtspAgents");

    private static RtspAgentManager instance = null;
    /**
     * Keyed by agent URI; a later agent with the same URI replaces the earlier one. Iteration must
     * hold the map's own monitor.
     */
    private final Map<URI, RtspAgent> agents = Collections.synchronizedMap(new HashMap<>());

    private final Object lock = new Object();

    /**
     * Lazily creates the single shared manager; synchronized so concurrent first calls can't build
     * two instances.
     */
    public synchronized static RtspAgentManager getInstance() {
        if (instance == null) {
            instance = new RtspAgentManager();
        }
        return instance;
    }

    /**
     * Gather all registered agents into a single collection
     *
     * @return {@code Collection} of registered agent instances
     */
    public Collection<RtspAgent> getAgents() {
        synchronized (agents) {
            // Returns a snapshot copy, so callers can iterate without holding the map lock and
            // without seeing later changes.
            return new HashSet<>(agents.values());
        }
    }

    /**
     * Create and register rtsp client, replacing any client already registered with the same uri
     *
     * @return new rtsp client, or null if it can't be created
     */
    @Override
    public RtspAgent createAgent(AgentFilter agentFilter, AgentRole context, AgentListener callbacks, String appKey) {
        try {
            // checkURI may throw; any failure here or in the constructor is logged and turned into
            // a null return.
            URI uri = checkURI(agentFilter.getUri(), callbacks);
            RtspAgent agent = new RtspAgent(agentFilter, callbacks);
            synchronized (agents) {
                // An existing agent under the same URI is silently replaced, not stopped or
                // unregistered.
                agents.put(uri, agent);
            }
            return agent;
        } catch (Exception e) {
            logger.error("Can't create rtspClient", e);
            return null;
        }
    }

    /**
     * Unregister agent from AgentStorage
     *
     * @param rtspAgent RtspAgent to unregister
     * @return RtspAgent if RtspAgent is registered, null if RtspAgent is not registered
     */
    public RtspAgent unregister(RtspAgent rtspAgent) {
        synchronized (agents) {
            // Removal only happens when this exact agent is still registered, so a stale agent
            // can't evict its replacement under the same URI.
            if (agents.containsValue(rtspAgent)) {
                return agents.remove(rtspAgent.getUri());
            }
            return null;
        }
    }

    @Override
    public Agent removeAgent(Agent agent) {
        // Throws ClassCastException if given an agent that is not an RtspAgent.
        return unregister((RtspAgent) agent);
    }

    /**
     * Find rtsp client by filter
     *
     * @param filter filter for search
     * @return list of rtsp clients
     */
    public List<RtspAgent> findAgents(RtspAgentFilter filter) {
        List<RtspAgent> result = new ArrayList<>();
        // Iterating a synchronized map's values needs the map's monitor, or concurrent puts can
        // throw ConcurrentModificationException.
        synchronized (agents) {
            for (RtspAgent agent : agents.values()) {
                if (agent.matchesByFilter(filter)) {
                    result.add(agent);
                }
            }
            return result;
        }
    }

    /**
     * Find rtsp client by uri
     *
     * @param uri search key
     * @return rtsp client
     */
    public RtspAgent findByUri(URI uri) {
        // Exact key lookup; the single get is atomic on the synchronized map, so no explicit lock
        // is needed.
        return agents.get(uri);
    }

    /**
     * Find first rtsp client by uri
     *
     * @param name search string
     * @return rtsp client
     */
    public RtspAgent findFirstByUri(String name) {
        synchronized (agents) {
            for (RtspAgent agent : agents.values()) {
                // With several matches, which one is returned depends on HashMap iteration order.
                if (agent.matchesByUri(name)) {
                    return agent;
                }
            }
            return null;
        }
    }

    @Override
    public RtspAgent get(AgentFilter filter) {
        synchronized (agents){
            for (RtspAgent agent: agents.values()){
                if (agent.matchesByFilter(filter)){
                    return agent;
                }
            }
        }
        return null;
    }

}
