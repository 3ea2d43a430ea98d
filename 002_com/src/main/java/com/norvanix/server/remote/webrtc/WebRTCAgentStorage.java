package com.norvanix.server.remote.webrtc;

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
 * Хранилише агентов
 *
 * @see com.norvanix.server.remote.webrtc.WebRTCAgent
 */
public class WebRTCAgentStorage implements AgentStorage {

    private static Logger log = LoggerFactory.getLogger("WebRTCAgents");
    private static WebRTCAgentStorage instance = null;
    /**
     * Хранилище
     */
    private Map<String, WebRTCAgent> agents = Collections.synchronizedMap(new HashMap<String, WebRTCAgent>());

    /**
     * Lazily created under the class lock, so concurrent first callers all get the same instance.
     */
    public static synchronized WebRTCAgentStorage getInstance() {
        if (instance == null) {
            instance = new WebRTCAgentStorage();
        }
        return instance;
    }

    /**
     * Получить все агенты
     *
     * @return все агенты
     */
    public Collection<WebRTCAgent> getAgents() {
        // The view is live over the synchronized map; iterating it while agents are added or
        // removed needs a lock on that map.
        return Collections.unmodifiableCollection(agents.values());
    }

    @Override
    public synchronized WebRTCAgent createAgent(AgentFilter agentFilter, AgentRole role, AgentListener listener, String customValue) {
        //добавим WCS Agent API path если uri не его содержит
        agentFilter.setUri(normalizeUri(agentFilter.getUri()));
        // The URI was normalized just above, so an agent already stored under the bare or the
        // suffixed form is found as a duplicate and none is created.
        List<WebRTCAgent> agents = findAgents(agentFilter);
        if (agents.size() > 0) {
            log.error("WebRTCAgent already exists " + agentFilter);
            return null;
        }
        try {
            // Any failure here or in the constructor, such as port allocation or a bad URI, is
            // logged and turned into a null return, so callers must check for null.
            checkURI(agentFilter.getUri(), listener);

            WebRTCAgent agent = new WebRTCAgent(agentFilter, role, listener, customValue);
            // Keyed by client id; removeAgent relies on the same key, so a second agent with the
            // same id would replace the first in the map.
            this.agents.put(agent.getClientId(), agent);
            return agent;
        } catch (Exception e) {
            log.error("Can't create WebRTCAgent", e);
        }
        return null;
    }

    /**
     * Найти все сущности по фильтру
     *
     * @param agentFilter фильтр
     * @return список сущностей
     */
    public synchronized List<WebRTCAgent> findAgents(AgentFilter agentFilter) {
        // Works on a copy so the caller's filter keeps its URI; createAgent and get, by contrast,
        // rewrite the URI in the filter they are given.
        AgentFilter tempFilter = new AgentFilter(agentFilter);
        tempFilter.setUri(normalizeUri(tempFilter.getUri()));
        List<WebRTCAgent> result = new ArrayList<WebRTCAgent>();
        for (WebRTCAgent agent : agents.values()) {
            if (agent.matchesByFilter(tempFilter)) {
                result.add(agent);
            }
        }
        return result;
    }

    /**
     * Удалить агента по клиенту
     *
     * @param agent которого нужно удалить
     * @return удаленный агент
     */
    @Override
    public synchronized WebRTCAgent removeAgent(Agent agent) {
        return agents.remove(agent.getClientId());
    }


    /**
     * Найти агента по фильтру
     *
     * @param agentFilter фильтр
     * @return найденный агент или <code>null</code> если агент не найден
     */
    @Override
    public synchronized WebRTCAgent get(AgentFilter agentFilter) {
        //добавим WCS Agent API path если uri не его содержит
        agentFilter.setUri(normalizeUri(agentFilter.getUri()));
        for (WebRTCAgent agent : agents.values()) {
            if (agent.matchesByFilter(agentFilter)) {
                return agent;
            }
        }
        return null;
    }

    /**
     * Проверка что uri содержит WCS_AGENT_URI_PATH, если нет - добавить
     *
     * @param uri исходный uri
     * @return uri с WCS_AGENT_URI_PATH на конце
     */
    private String normalizeUri(String uri) {
        String agentPath = Settings.WCS_AGENT_URI_PATH.getValue();
        // A null URI is returned unchanged, so a filter without a URI keeps matching any agent.
        if (uri != null && !uri.endsWith(agentPath)) {
            if (uri.endsWith("/")) {
                uri += agentPath.substring(1);
            } else {
                uri += agentPath;
            }
        }
        return uri;
    }
}
