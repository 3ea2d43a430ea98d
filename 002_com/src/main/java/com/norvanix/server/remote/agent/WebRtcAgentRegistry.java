/*
 * Keeps one process-wide registry of call agents keyed by the SIP login of their Connection, so at
 * most one agent exists per login. createAgent rewrites the connection's server URL, builds and
 * registers the agent, then starts its WebSocket connection. The agent removes itself from this
 * registry when it fails or stops.
 */
package com.norvanix.server.remote.agent;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Connection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebRtcAgentRegistry {
    private static Logger log = LoggerFactory.getLogger("WebRTCAgents");

    private static WebRtcAgentRegistry instance = null;
    /**
     * Keyed by Connection.getSipLogin(); the same string is the id that removeAgent and getAgent
     * take.
     */
    private Map<String, WebRtcCallAgent> agents = Collections.synchronizedMap(new HashMap<String, WebRtcCallAgent>());

    /**
     * Lazily creates the single registry; synchronized so that first callers on different threads
     * share one instance.
     */
    public static synchronized WebRtcAgentRegistry getInstance() {
        if (instance == null) {
            instance = new WebRtcAgentRegistry();
        }

        return instance;
    }

    /**
     * Returns a read-only live view of the registered agents, so later additions and removals show
     * through it.
     */
    public Collection<WebRtcCallAgent> getAgents() {
        return Collections.unmodifiableCollection(agents.values());
    }

    /**
     * Create new sip agent
     *
     * @return New registered sip agent
     *         or null if impossible to create
     */
    public synchronized WebRtcCallAgent createAgent(Connection connection, CallRole callRole, CallEventListener eventListener) {
        log.info("create sip agent");
        WebRtcCallAgent agent;
        // A second request for a login that is already registered returns null rather than
        // replacing the running agent.
        if (agents.containsKey(connection.getSipLogin())) {
            log.error("WCSCallAgent already exists");
            return null;
        }

        try {
            // Must run before the agent is built, because the WebRtcCallAgent constructor reads
            // "urlServer" to open its WebSocket session.
            applyServerUrlPath(connection);
            agent = new WebRtcCallAgent(connection, callRole, eventListener);

            // Registered before connect(): if connect() fails it calls shutdown(), which removes
            // this entry again, then rethrows so that the catch below returns null.
            agents.put(connection.getSipLogin(), agent);
            agent.connect();
            return agent;
        } catch (Exception e) {
            log.error("Can't create WCSCallAgent", e);
            return null;
        }
    }

    private void applyServerUrlPath(Connection connection) {
        String serverUrl = connection.getCustomAsString("urlServer", "");
        String value = Settings.WCS_AGENT_URI_PATH.getValue();

        // With no "urlServer" the connection is left untouched, and the agent falls back to its
        // default URI.
        if ("".equals(serverUrl)) {
            return;
        }

        String updatedUrl;
        if (serverUrl.endsWith("/")) {
            updatedUrl = serverUrl + value.substring(1);
        }  else {
            updatedUrl = serverUrl + value;
        }

        connection.setCustom("urlServer", updatedUrl);
    }

    public synchronized WebRtcCallAgent removeAgent(String id) {
        return agents.remove(id);
    }

    /**
     * Find registered agent
     *
     * @param connection The {@link Connection} object
     * @return Sip agent for given connection, if exists,
     *         otherwise null
     */
    public synchronized WebRtcCallAgent findAgent(Connection connection) {
        return agents.get(connection.getSipLogin());
    }

    /**
     * Find registered agent by id
     *
     * @param agentId Agent id
     * @return Sip agent for given id, if exists,
     *         otherwise null
     */
    public synchronized WebRtcCallAgent getAgent(String agentId) {
        return agents.get(agentId);
    }
}
