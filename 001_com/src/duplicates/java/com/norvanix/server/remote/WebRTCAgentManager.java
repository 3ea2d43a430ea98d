/*
 * Keeps one shared registry of WebRTC agents keyed by client id, creating them through createAgent
 * and finding them by filter. Uris are normalised to end with the configured agent endpoint path
 * before lookups, so a uri given with or without that path compares in one form. Map changes and
 * the manager's own scans run under the manager's lock.
 */
package com.norvanix.server.remote;

import com.norvanix.sdk.setting.Settings;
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
 * Manage web rtc agents
 */
public class WebRTCAgentManager implements AgentStorage {


    private static Logger LOG = LoggerFactory.getLogger("WebRTCAgents");
    
    /**
     * Created on the first getInstance call, which is synchronized so only one instance is made.
     */
    private static WebRTCAgentManager instance = null;

    private Map<String, WebRTCAgent> agents = Collections.synchronizedMap(new HashMap<>());

    public static synchronized WebRTCAgentManager getInstance() {
        if (instance == null) {
            instance = new WebRTCAgentManager();
        }
        return instance;
    }

    public Collection<WebRTCAgent> getAgents() {
        // This is a read-only view of the live map values, not a copy.
        return Collections.unmodifiableCollection(agents.values());
    }

    @Override
    public synchronized WebRTCAgent createAgent(AgentFilter agentFilter, AgentRole agentContext, AgentListener agentCallbacks, String value) {
        agentFilter.setUri(normalizeUri(agentFilter.getUri()));
        if (findAgents(agentFilter).size() > 0) {
            LOG.error("WebRTCAgent already exists " + agentFilter);
            return null;
        }
        try {
            checkURI(agentFilter.getUri(), agentCallbacks);
            final WebRTCAgent agent = new WebRTCAgent(agentFilter, agentContext, agentCallbacks, value);
            agents.put(agent.getClientId(), agent);
            return agent;
        } catch (Exception e) {
            LOG.error("Can't create WebRTCAgent", e);
            return null;
        }
    }

    public synchronized List<WebRTCAgent> findAgents(AgentFilter filter) {
        // Works on a copy, so unlike createAgent and get, the caller's filter is left unchanged.
        filter = new AgentFilter(filter);
        filter.setUri(normalizeUri(filter.getUri()));
        List<WebRTCAgent> result = new ArrayList<>();
        for (WebRTCAgent agent : agents.values()) {
            if (agent.matchesByFilter(filter)) {
                result.add(agent);
            }
        }
        return result;
    }

    @Override
    public synchronized WebRTCAgent removeAgent(Agent agent) {
        return agents.remove(agent.getClientId());
    }

    @Override
    public synchronized WebRTCAgent get(AgentFilter filter) {
        filter.setUri(normalizeUri(filter.getUri()));
        for (WebRTCAgent agent : agents.values()) {
            if (agent.matchesByFilter(filter)) {
                return agent;
            }
        }
        return null;
    }

    private String normalizeUri(String uri) {
        String agentEndpoint = Settings.WCS_AGENT_URI_PATH.getValue();
        String result = uri;
        if (uri != null && !uri.endsWith(agentEndpoint)) {
            if (uri.endsWith("/")) {
                result = uri + agentEndpoint.substring(1);
            } else {
                result = uri + agentEndpoint;
            }
        }
        return result;
    }
}
