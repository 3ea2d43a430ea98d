/*
 * Keeps one process-wide registry of VOD agents keyed by their config. getAgent accepts only URLs
 * ending in "mp4", reuses a stored agent only for LIVE sources, and otherwise builds a
 * FileVodAgent that removes itself from the map once it fails or stops.
 */
package com.norvanix.media.vod.agent;

import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class AgentRegistry {

    private static final Logger LOG = LoggerFactory.getLogger("VODAgents");
    private static AgentRegistry instance = null;
    private final Map<AgentConfig, AbstractVodAgent> agents = Collections.synchronizedMap(new HashMap<AgentConfig, AbstractVodAgent>());


    /**
     * Creation is lazy and guarded by the class lock, so concurrent first calls get the same
     * instance.
     */
    public static synchronized AgentRegistry getInstance() {
        if (instance == null) {
            instance = new AgentRegistry();
        }
        return instance;
    }

    public synchronized AbstractVodAgent getAgent(final AgentConfig config) throws FormatNotSupportedException {
        // A plain suffix match on the URL: "clip.mp4" passes, while "clip.MP4" or "clip.mp4?x=1"
        // reach the exception.
        if (config.url.endsWith("mp4")) {
            // Only LIVE configs are shared; any other type gets a fresh agent on each call, which
            // replaces any map entry under the same config.
            if (config.type.equals(SourceType.LIVE) && agents.containsKey(config)) {
                final AbstractVodAgent agent = agents.get(config);
                LOG.info("Found agent " + agent.getConfig());
                return agent;
            } else {
                final AbstractVodAgent agent = new FileVodAgent(config);
                // FAILED and STOPPED drop the entry so the map does not keep finished agents;
                // other states fall through the switch with no effect.
                agent.addListener(new StateListener() {
                    @Override
                    public void onStateChanged(final AbstractVodAgent agent, final AgentState state) {
                        switch (state) {
                            case FAILED:
                            case STOPPED:
                                agents.remove(agent.getConfig());
                        }
                    }
                });
                agents.put(config, agent);
                return agent;
            }
        } else {
            throw new FormatNotSupportedException(config.url);
        }
    }
}
