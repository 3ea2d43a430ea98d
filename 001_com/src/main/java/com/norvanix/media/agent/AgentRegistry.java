package com.norvanix.media.agent;

import com.norvanix.media.agent.vod.Agent2;
import com.norvanix.media.agent.vod.AgentListener;
import com.norvanix.media.agent.vod.AgentRequest;
import com.norvanix.media.agent.vod.AgentState;
import com.norvanix.media.agent.vod.FileAgent;
import com.norvanix.media.agent.vod.SourceType;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of agents for mp4 sources; live agents are reused while they run.
 */
@Deprecated
public class AgentRegistry {

  private static final Logger LOG = LoggerFactory.getLogger("VODAgents");

  private static AgentRegistry instance = null;

  private final Map<AgentRequest, Agent2> agents;

    public AgentRegistry() {
    agents = Collections.synchronizedMap(new HashMap<>());
  }

  public static synchronized AgentRegistry getInstance() {
    if (instance == null) {
      instance = new AgentRegistry();
    }
    return instance;
  }

  public synchronized Agent2 getAgent(AgentRequest request)
      throws FormatNotSupportedException {
    // Only paths ending in "mp4" are served; anything else raises FormatNotSupportedException
    // carrying the path.
    if (request.path.endsWith("mp4")) {
      // Only LIVE requests reuse a stored agent; any other source type always gets a new
      // FileAgent, which replaces a stored entry for an equal request.
      if (request.sourceType.equals(SourceType.LIVE) && agents.containsKey(request)) {
        Agent2 agent = agents.get(request);
        LOG.info("Found agent " + agent.getRequest());
        return agent;
      } else {
        Agent2 agent = new FileAgent(request);
        agent.addListener(new AgentListener() {
          @Override
          public void onStateChanged(Agent2 agent, AgentState state) {
            switch (state) {
              case STOPPED:
              case FAILED:
                agents.remove(agent.getRequest());
                break;
            }
          }
        });
        // The listener is attached before the put, so a state change during construction cannot
        // remove an entry that was never stored.
        this.agents.put(request, agent);
        return agent;
      }
    } else {
      throw new FormatNotSupportedException(request.path);
    }
  }
}
