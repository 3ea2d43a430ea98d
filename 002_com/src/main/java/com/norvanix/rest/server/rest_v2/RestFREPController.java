package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FREP network and session control under /rest-api/frep.
 */
@RestMapping("/rest-api/frep")
public class RestFREPController {
	private static Logger log = LoggerFactory.getLogger(RestFREPController.class);
	/**
	 * Declared but never initialized or used in this class.
	 */
	private static ObjectMapper objectMapper;

    /**
     * Restart FREP network.
     *
     * No request body required
     */
    @RestMapping("/restart_network")
    public void restartNetwork() {
        nodeApi.restartFREPNetwork();
    }

    /**
     * Get FREP network state
     *
     * No request body required
     * @param params not used
     * @return FREP network state info
     */
    @RestMapping("/show_network_state")
    public String showNetworkState(Map<String, String> params) {
        return nodeApi.getFREPNetworkState();
    }

    /**
     * Get FREP sessions
     *
     * No request body required
     * @param params not used
     * @return FREP sessions
     */
    @RestMapping("/show_sessions")
    public List<String> showSessions(Map<String, String> params) {
        // The list is dereferenced directly, so a null from the node would throw
        // NullPointerException.
        List<String> sessions = nodeApi.getFREPSessions();
        // An empty session list is reported as NotFound rather than an empty result.
        if (sessions.isEmpty()) {
            throw new NotFoundException("No sessions");
        }
        return sessions;
    }

    /**
     * Disconnect FREP session
     *
     * Required parameters:
     *  id (string) - session id
     */
    @RestMapping("/disconnect_session")
    public void disconnectSession(Map<String, String> params) {
        String sessionId = params.get("id");
        if (sessionId == null) {
            throw new IllegalArgumentsException("id can't be null");
        }

        // The node reports absence by returning false, not by throwing, so it is checked here.
        if (!nodeApi.disconnectFREPSession(sessionId)) {
            throw new NotFoundException("Session not found");
        }
    }

    /**
     * Nms API
     */

    private final NodeApi nodeApi = Server.getNodeApi();
}
