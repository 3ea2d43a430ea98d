/*
 * Hands out playback agents for request configs whose URL ends in "mp4" and throws
 * FormatNotSupportedException for any other URL. Agents are kept in a map keyed by the request. A
 * LIVE request reuses a stored agent, while every other request builds a new FileVodAgent and
 * stores it. Each new agent gets a listener that drops its map entry once it reaches STOPPED or
 * FAILED, so a later LIVE request for that config builds a fresh agent.
 */
package com.norvanix.media.agent;

import com.norvanix.media.vod.agent.AbstractVodAgent;
import com.norvanix.media.vod.agent.AgentConfig;
import com.norvanix.media.vod.agent.AgentState;
import com.norvanix.media.vod.agent.FileVodAgent;
import com.norvanix.media.vod.agent.SourceType;
import com.norvanix.media.vod.agent.StateListener;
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

  /**
   * Created lazily by getInstance; the constructor is public, so other registries can exist, each
   * with its own map.
   */
  private static AgentRegistry instance = null;

  /**
   * Lookups rely on AgentConfig equality. The map is wrapped as synchronized because the state
   * listener removes entries without holding the registry's lock.
   */
  private final Map<AgentConfig, AbstractVodAgent> agents;

    public AgentRegistry() {
    agents = Collections.synchronizedMap(new HashMap<>());
  }

  public static synchronized AgentRegistry getInstance() {
    if (instance == null) {
      instance = new AgentRegistry();
    }
    return instance;
  }

  public synchronized AbstractVodAgent getAgent(AgentConfig request)
      throws FormatNotSupportedException {
    // This is a plain suffix test, so "a.mp4" passes but "a.mp4?x=1" goes to the exception branch.
    if (request.url.endsWith("mp4")) {
      // Only LIVE requests reuse a stored agent; any other source type always gets a new
      // FileVodAgent, which replaces a stored entry for an equal request.
      if (request.type.equals(SourceType.LIVE) && agents.containsKey(request)) {
        AbstractVodAgent agent = agents.get(request);
        LOG.info("Found agent " + agent.getConfig());
        return agent;
      } else {
        AbstractVodAgent agent = new FileVodAgent(request);
        agent.addListener(new StateListener() {
          @Override
          public void onStateChanged(AbstractVodAgent agent, AgentState state) {
            switch (state) {
              case STOPPED:
              case FAILED:
                // Removal uses the agent's own config as the key.
                agents.remove(agent.getConfig());
                break;
            }
          }
        });
        this.agents.put(request, agent);
        return agent;
      }
    } else {
      throw new FormatNotSupportedException(request.url);
    }
  }
}
