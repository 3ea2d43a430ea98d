/*
 * Keeps RTSP agents in one lazily created registry, keyed by URI in a synchronized map.
 * createAgent builds an agent and stores it. Lookups scan the map's values while holding the map's
 * monitor, and unregistering removes an agent by its own URI. Callers share the single instance
 * returned by getInstance.
 */
package com.norvanix.server.remote.rtsp;

import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.RtspAgentFilter;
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

public class RtspAgentRegistry implements AgentStorage {

    private static Logger LOG = LoggerFactory.getLogger("RtspAgents");

    private static RtspAgentRegistry instance = null;

    /**
     * A synchronized map guards only single calls, so each method that iterates over values or
     * combines calls holds the map's own monitor around the whole step.
     */
    private final Map<URI, RtspAgent> agents = Collections.synchronizedMap(new HashMap<URI, RtspAgent>());

    private final Object lock = new Object();

    /**
     * The method is static synchronized so that concurrent first calls still create exactly one
     * registry.
     */
    public synchronized static RtspAgentRegistry getInstance() {
        if (instance == null) {
            instance = new RtspAgentRegistry();
        }
        return instance;
    }

    public Collection<RtspAgent> getAgents() {
        synchronized (agents) {
            // This returns a copy, so callers can iterate over it after the lock is released
            // without racing later puts or removes.
            return new HashSet<>(agents.values());
        }
    }

    @Override
    public RtspAgent createAgent(AgentFilter filter, AgentRole role, AgentListener listener, String sessionId) {
        // Any exception from the URI check or from constructing the agent is logged and turned
        // into a null result, and nothing is stored.
        try {
            URI uri = checkURI(filter.getUri(), listener);
            RtspAgent rtspClient = new RtspAgent(filter, listener);
            synchronized (agents) {
                // An agent already stored under the same URI is replaced by the new one.
                agents.put(uri, rtspClient);
            }
            return rtspClient;
        } catch (Exception e) {
            LOG.error("Can't create rtspClient", e);
            return null;
        }
    }

    public RtspAgent unregisterAgent(RtspAgent agent) {
        synchronized (agents) {
            // The containsValue guard stops a stale agent from removing its successor: if A was
            // replaced by B under the same URI, unregistering A returns null and B stays.
            if (agents.containsValue(agent)) {
                return agents.remove(agent.getUri());
            }
            return null;
        }
    }


    @Override
    public Agent removeAgent(Agent agent) {
        // Any Agent that is not an RtspAgent fails this cast with ClassCastException.
        return unregisterAgent((RtspAgent) agent);
    }

    /**
     * The result holds every agent whose matchesByFilter accepts the filter; it is empty, never
     * null, when none match.
     */
    public List<RtspAgent> findAgents(RtspAgentFilter filter) {
        List<RtspAgent> result = new ArrayList<>();
        synchronized (agents) {
            for (RtspAgent streamAgent : agents.values()) {
                if (streamAgent.matchesByFilter(filter)) {
                    result.add(streamAgent);
                }
            }
        }
        return result;
    }

    /**
     * This is an exact key lookup on a parsed URI. findByUri instead scans the values and asks
     * each agent to match a raw string.
     */
    public RtspAgent getByUri(URI uri) {
        return agents.get(uri);
    }

    /**
     * It returns the first match in HashMap iteration order, so the choice is unspecified when
     * several agents match.
     */
    public RtspAgent findByUri(String uri) {
        synchronized (agents) {
            for (RtspAgent rtspAgent : agents.values()) {
                if (rtspAgent.matchesByUri(uri)) {
                    return rtspAgent;
                }
            }
            return null;
        }
    }

    /**
     * Like findAgents, but it stops at the first matching agent, or returns null if none match.
     */
    @Override
    public RtspAgent get(AgentFilter filter) {
        synchronized (agents) {
            for (RtspAgent rtspAgent : agents.values()) {
                if (rtspAgent.matchesByFilter(filter)) {
                    return rtspAgent;
                }
            }
            return null;
        }
    }
}
