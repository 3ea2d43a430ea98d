package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.operations.exception.ClientNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.SessionNotFoundException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diagnostic endpoints for inspecting and removing media sessions under /rest-api/debug.
 */
@RestMapping("/rest-api/debug")
public class RestDebugController {
	private static Logger log = LoggerFactory.getLogger(RestDebugController.class);
    private final NodeApi nodeApi = Server.getNodeApi();

    /**
     * Print the list of publish sessions
     *
     * @return list sessions as a text
     */
    @RestMapping("/publish_sessions/print")
    public String printPublishSessions() {
        // No try block here; node exceptions reach the REST layer unmapped.
        return nodeApi.printPublishSessions();
    }

    /**
     * Print the list of subscribe sessions
     *
     * @return list sessions as a text
     */
    @RestMapping("/subscribe_sessions/print")
    public String printSubscribeSessions() {
        return nodeApi.printSubscribeSessions();
    }

    /**
     * Find client id for given media session id.
     * mediaSessionId is present in the parameters.
     *
     * @param params request parameters
     * @return client id string
     */
    @RestMapping("/client/find_by_media_session")
    public String getClientForMediaSession(Map<String, String> params) {
        // The id is read directly from the string parameter map, with no object binding.
        String mediaSessionId = params.get("mediaSessionId");
        // A missing id is rejected before calling the node and becomes IllegalArguments.
        if (mediaSessionId == null) {
            throw new IllegalArgumentsException("mediaSessionId can't be null");
        }
        try {
            return nodeApi.getClientIdForMediaSession(mediaSessionId);
        } catch (SessionNotFoundException | ClientNotFoundException e) {
            throw new NotFoundException(e.getMessage());
        }
    }

    /**
     * Remove a publish session by session id.
     * mediaSessionId is present in the parameters.
     *
     * @param params request parameters
     */
    @RestMapping("/publish_session/remove")
    public void removePublishSession(Map<String, String> params) {
        String mediaSessionId = params.get("mediaSessionId");
        if (mediaSessionId == null) {
            throw new IllegalArgumentsException("mediaSessionId can't be null");
        }
        // No not-found mapping here; whatever the node throws passes through unchanged.
        nodeApi.removePublishSession(mediaSessionId);
    }

    /**
     * Remove a subscribe session by session id.
     * mediaSessionId is present in the parameters.
     *
     * @param params request parameters
     */
    @RestMapping("/subscribe_session/remove")
    public void removeSubscribeSession(Map<String, String> params) {
        String mediaSessionId = params.get("mediaSessionId");
        if (mediaSessionId == null) {
            throw new IllegalArgumentsException("mediaSessionId can't be null");
        }
        // Same as publish session removal: no exception mapping.
        nodeApi.removeSubscribeSession(mediaSessionId);
    }

    /**
     * Stop a media session by session id.
     * mediaSessionId is present in the parameters.
     *
     * @param params request parameters
     */
    @RestMapping("/media_session/stop")
    public void stopMediaSession(Map<String, String> params) {
        String mediaSessionId = params.get("mediaSessionId");
        if (mediaSessionId == null) {
            throw new IllegalArgumentsException("mediaSessionId can't be null");
        }
        try {
            // Only a missing session is mapped; other failures pass through.
            nodeApi.stopMediaSession(mediaSessionId);
        } catch (SessionNotFoundException e) {
            throw new NotFoundException(e.getMessage());
        }
    }

    /**
     * Shrink decode buffer provider pools
     */
    @RestMapping("/decoder/shrink_buffer_provider_pools")
    public void shrinkBufferProviderPools() {
        // Takes no parameters and returns nothing.
        nodeApi.shrinkBufferProviderPools();
    }
}
