/*
 * Keeps a single shared registry of VOD agents, keyed by the filter each was created with, for use
 * as an AgentStorage. createAgent accepts only URIs ending in "mp4" and stores the new agent under
 * its filter. Lookups and removal scan stored agents with matchesByFilter while holding the map's
 * own lock. get answers only for URIs that VodUrls treats as live VOD URLs.
 */
package com.norvanix.server.remote.vod;

import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.AgentStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle VOD agents
 * Provides methods to find agents matching a particular filter
 */
public class VodAgentManager implements AgentStorage {
    private static final Logger LOG = LoggerFactory.getLogger("VODAgents");
	private static VodAgentManager instance = null;

	/**
	 * Keyed by AgentFilter, so equality of filters decides whether a new agent replaces an old
	 * one.
	 */
	private final Map<AgentFilter, VodAgent> agents;

	public VodAgentManager() {
	    agents = Collections.synchronizedMap(new HashMap<AgentFilter, VodAgent>());
	}

	public static synchronized VodAgentManager getInstance() {
		if (instance == null) {
			instance = new VodAgentManager();
		}
		return instance;
	}
	
	@Override
	public Agent createAgent(AgentFilter filter, AgentRole role, AgentListener listener, String user)
	        throws Exception {
	    // A case-sensitive suffix test on the raw URI string; any other ending raises
	    // FormatNotSupportedException.
	    if (filter.getUri().endsWith("mp4")) {
    		VodAgent vodAgent;
    		vodAgent = new VodAgent(filter);
    		vodAgent.addListener(listener);
    		// A filter equal to an existing key replaces the stored agent; the old one is dropped
    		// from the map.
    		agents.put(filter, vodAgent);
    		return vodAgent;
	    } else {
	        throw new FormatNotSupportedException("Bad Uri format: " + filter.getUri());
	    }
	}
	
	/**
	 * Return collection of vod agents
	 */
	public Collection<VodAgent> getAgents() {
	    synchronized(agents) {
            // A snapshot copy made under the map lock, safe to iterate after the lock is released.
            return new HashSet<>(agents.values());
        }
	}
	
	/**
	 * Remove vod agent matching filter
	 */
	public synchronized VodAgent removeMatching(AgentFilter filter) {
	    // Iterating a synchronized map's key set needs the map's own lock; the method's monitor
	    // alone would not block other map calls.
	    synchronized(agents) {
    		for (Iterator<AgentFilter> iter = agents.keySet().iterator(); iter.hasNext();) {
    			AgentFilter f = iter.next();
    			if (agents.get(f).matchesByFilter(filter)) {
    			    // Removes and returns the first matching agent by key; later matches stay
    			    // stored.
    			    return agents.remove(f);
    			}
    		}
    		return null;
	    }
	}
	
	@Override
	public Agent removeAgent(Agent a) {
	    // Assumes the agent is a VodAgent; any other Agent throws ClassCastException.
	    return removeMatching(((VodAgent)a).toFilter());
	}
	
	/**
	 * Find vod agents matching particular filter
	 */
    public List<VodAgent> findAgents(AgentFilter filter) {
        List<VodAgent> fit = new ArrayList<>();
        synchronized(agents) {
            for (VodAgent c : this.agents.values()) {
                if (c.matchesByFilter(filter)) {
                    fit.add(c);
                }
            }
        }
        return fit;
    }

    /**
     * Filter contains uri of vod resource
     */
    @Override
    public Agent get(AgentFilter filter) {
        synchronized(agents) {
            // Any URI that is not a live VOD URL yields null without searching.
            if (VodUrls.isVodLiveUrl(filter.getUri())) {
                for (VodAgent c : this.agents.values()) {
                    if (c.matchesByFilter(filter)) {
                        return c;
                    }
                }
                return null;
            } else {
                return null;
            }
        }
    }
}
