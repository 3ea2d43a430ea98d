/*
 * Reports the state of an SFU room under /rest-api/sfu/stats. It checks the roomName parameter,
 * looks the room up through the node API and returns the room's state as a StreamList. The lookup
 * runs outside any try, so only errors raised while reading the state are logged before they are
 * rethrown.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.sfu.model.StreamList;
import com.norvanix.sfu.room.Room;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for SFU operations
 */

@RestMapping ("/rest-api/sfu")
public class RestSFUController {

    private static Logger log = LoggerFactory.getLogger(RestSFUController.class);
    private static ObjectMapper objectMapper = new ObjectMapper();
    private RestValidator validator = RestValidator.getInstance();

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

    }

    private final NodeApi nodeApi;

    public RestSFUController() {
        this.nodeApi = Server.getNodeApi();
    }

    /**
     *
     * @handler stats
     * @browserGet {
     * "roomName":"test"
     * }
     */
    @RestMapping("/stats")
    public StreamList stats(Map<String, String> params) {
        // get stats for roomName
        String roomName = params.get("roomName");
        // A missing roomName and an empty one are both rejected before the node API is consulted.
        if (roomName == null || "".equals(roomName)) {
            throw new IllegalArgumentsException("roomName can't be null or empty");
        }

        Room room = nodeApi.getRoom(roomName);
        // A null room means the name is unknown, and the error message names that room.
        if (room == null) {
            throw new NotFoundException("Room " + roomName +" not found");
        }

        try {
            return room.getState();
        } catch (Exception e) {
            log.error("Got error", e);
            // Rethrown unchanged, so the caller sees the original exception after it is logged.
            throw e;
        }
    }

}
