/*
 * Keeps a process-wide set of RTMP pull agents keyed by client id, behind a lazily created
 * singleton. createAgent refuses a filter that already matches a stored agent, runs checkURI,
 * builds the agent and stores it. findAgents, get and removeAgent then look agents up by filter or
 * drop them by client id. The mutating and searching methods lock the registry, and the map is
 * also wrapped as synchronized so getAgents can copy it without the registry lock.
 */
package com.norvanix.server.remote.rtmp;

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
 * Proceeds rtmp agents
 */
public class RtmpAgentRegistry implements AgentStorage {

  private static Logger logger = LoggerFactory.getLogger("WebRTCAgents");
  private static RtmpAgentRegistry instance = null;

  /**
   * The key is the agent's client id; every lookup by filter scans all values, so it costs time in
   * proportion to the number of agents.
   */
  private Map<String, RtmpPullAgent> agents = Collections.synchronizedMap(new HashMap<>());

  public synchronized static RtmpAgentRegistry getInstance() {
    if (instance == null) {
      instance = new RtmpAgentRegistry();
    }
    return instance;
  }

  /**
   * A copy taken under the synchronized map's lock, so callers can iterate it while agents are
   * created or removed.
   */
  public Collection<RtmpPullAgent> getAgents() {
    return Collections.unmodifiableCollection(new ArrayList<>(agents.values()));
  }

  @Override
  public synchronized Agent createAgent(AgentFilter agentFilter, AgentRole role, AgentListener listener,
    String transportId) {
    // Any match rejects the request: with URI reuse disabled, an agent's matchesByFilter accepts
    // any filter naming its URI, so a second agent for the same URI is refused and null is
    // returned.
    List<RtmpPullAgent> registered = findAgents(agentFilter);
    if (registered.size() > 0) {
      logger.error("RtmpAgent already exists " + agentFilter);
      return null;
    }
    try {
      checkURI(agentFilter.getUri(), listener);
      RtmpPullAgent agent = new RtmpPullAgent(agentFilter, role, listener);
      agents.put(agent.getClientId(), agent);
      return agent;
    } catch (Exception e) {
      // A failing URI check or agent constructor is logged and reported to the caller only as
      // null.
      logger.error("Can't create RtmpAgent", e);
      return null;
    }
  }

  public synchronized List<RtmpPullAgent> findAgents(AgentFilter agentFilter) {
    List<RtmpPullAgent> res = new ArrayList<>();
    for (RtmpPullAgent agent : agents.values()) {
      if (agent.matchesByFilter(agentFilter)) {
        res.add(agent);
      }
    }
    return res;
  }

  @Override
  public synchronized RtmpPullAgent removeAgent(Agent agent) {
    return agents.remove(agent.getClientId());
  }

  @Override
  public synchronized Agent get(AgentFilter agentFilter) {
    // Returns the first match in HashMap iteration order, which is not fixed, or null when nothing
    // matches.
    for (RtmpPullAgent agent : agents.values()) {
      if (agent.matchesByFilter(agentFilter)) {
        return agent;
      }
    }
    return null;
  }
}
