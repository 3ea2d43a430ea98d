/*
 * Keeps one process-wide registry of mixer agents, keyed by each agent's client id, and answers
 * lookups by testing every stored agent against an AgentFilter. createAgent refuses to add an
 * agent when an existing one already matches the filter, so a filter selects at most one agent
 * created here. get returns the first match found, and findAgents returns all matches, each by a
 * linear scan of the values.
 */
package com.norvanix.server.remote.agent;

import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.Agent;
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

public class AgentRegistry implements AgentStorage {
	private static Logger log = LoggerFactory.getLogger("WebRTCAgents");
	private static AgentRegistry instance = null;
	private Map<String, MixerAgent> agents = Collections.synchronizedMap(new HashMap<String, MixerAgent>());

	/**
	 * Lazily creates the single instance on first call; the static synchronized lock keeps two
	 * threads from building separate registries.
	 */
	public synchronized static AgentRegistry getInstance() {
		if (instance == null)
			instance = new AgentRegistry();
		return instance;
	}

	/**
	 * Read-only live view of the map values, so later additions and removals show through it.
	 */
	public Collection<MixerAgent> getAgents() {
		return Collections.unmodifiableCollection(agents.values());
	}

	@Override
	public synchronized MixerAgent createAgent(AgentFilter pFilter, AgentRole pHandler, AgentListener pCallbacks, String pUri) throws Exception {
		// A duplicate is reported by logging and returning null rather than throwing, so callers
		// must check for null.
		if (!findAgents(pFilter).isEmpty()) {
			log.error("WebRTCAgent already exists " + pFilter);
			return null;
		}
		try {
			MixerAgent agent = new MixerAgent(pFilter, pHandler, pCallbacks);
			agents.put(agent.getClientId(), agent);
			return agent;
		} catch (Exception e) {
			log.error("Can't create WebRTCAgent", e);
			throw e;
		}
	}

	public synchronized List<MixerAgent> findAgents(AgentFilter pFilter) {
		List<MixerAgent> result = new ArrayList<MixerAgent>();
		for (MixerAgent agent: agents.values()) {
			if (agent.matchesByFilter(pFilter)) result.add(agent);
		}
		return result;
	}

	@Override
	public synchronized MixerAgent removeAgent(Agent pAgent) {
		return agents.remove(pAgent.getClientId());
	}

	@Override
	public synchronized MixerAgent get(AgentFilter pFilter) {
		for (MixerAgent agent: agents.values()) {
			if (agent.matchesByFilter(pFilter)) {
				return agent;
			}
		}
		return null;
	}
}
