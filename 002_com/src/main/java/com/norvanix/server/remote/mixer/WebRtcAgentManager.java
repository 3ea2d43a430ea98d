/*
 * Keeps a single shared registry of mixer agents, keyed by each agent's client id, for use as an
 * AgentStorage. createAgent refuses a filter that already matches a stored agent, then builds and
 * stores the new one. findAgents and get scan the stored values with matchesByFilter, and
 * removeAgent drops an entry by client id. The mutating and searching methods synchronize on the
 * manager, and the map is also wrapped as a synchronized map.
 */
package com.norvanix.server.remote.mixer;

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

/**
 * Handle WebRTC agents
 * Provides methods to find agents matching a particular filter
 */
public class WebRtcAgentManager implements AgentStorage {
	private static Logger LOG = LoggerFactory.getLogger("WebRTCAgents");
	/**
	 * Created lazily by the synchronized getInstance, so all callers share one instance once it
	 * exists.
	 */
	private static WebRtcAgentManager instance = null;

	private Map<String, MixerAgent> agents;
	
	public WebRtcAgentManager() {
		this.agents = Collections.synchronizedMap(new HashMap<String, MixerAgent>());
	}

	public static synchronized WebRtcAgentManager getInstance() {
		if (instance == null) {
			instance = new WebRtcAgentManager();
		}
		return instance;
	}

	/**
	 * Return unmodifiable collection of WebRTC agents
	 */
	public Collection<MixerAgent> getAgents() {
		// A read-only live view of the map's values, not a copy, so agents added or removed later
		// show up in it.
		return Collections.unmodifiableCollection(this.agents.values());
	}

	/**
	 * Find WebRTC agents matching particular filter
	 */
	public synchronized List<MixerAgent> findAgents(AgentFilter filter) {
		List<MixerAgent> fit = new ArrayList<MixerAgent>();
		for (MixerAgent c : this.agents.values()) {
			if (c.matchesByFilter(filter)) {
				fit.add(c);
			}
		}
		return fit;
	}

	@Override
    public synchronized MixerAgent removeAgent(Agent a) {
	    // Looks up by the agent's client id, the same key createAgent stores under; returns null
	    // when no entry has that id.
	    return agents.remove(a.getClientId());
	}

	@Override
	public synchronized MixerAgent get(AgentFilter filter) {
	    // Returns the first match in HashMap iteration order, so with several matches the choice
	    // is not defined.
	    for (MixerAgent c : this.agents.values()) {
	        if (c.matchesByFilter(filter)) {
	            return c;
	        }
	    }
	    return null;
	}
	
	@Override
    public synchronized MixerAgent createAgent(AgentFilter filter, AgentRole role, AgentListener listener, String sessionId) throws Exception {
	    // A filter that already matches any stored agent is logged and answered with null rather
	    // than an exception.
	    if (findAgents(filter).size() > 0) {
            LOG.error("WebRTCAgent already exists " + filter);
            return null;
	    }
	    try {
            MixerAgent a = new MixerAgent(filter, role, listener);
            agents.put(a.getClientId(), a);
            return a;
	    } catch (Exception e) {
	        LOG.error("Can't create WebRTCAgent", e);
	        // The construction failure is logged here and then still passed on to the caller.
	        throw e;
	    }
	}
}
