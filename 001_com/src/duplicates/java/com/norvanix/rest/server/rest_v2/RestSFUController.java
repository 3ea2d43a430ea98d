/*
 * Serves the /rest-api/sfu/stats endpoint, which returns the statistics of one room. The room is
 * looked up through the NodeApi that the constructor takes from Server. A missing or empty
 * roomName becomes IllegalArgumentsException and an unknown room becomes NotFoundException. Any
 * error from getStats is logged and rethrown unchanged.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.sfu.room.RoomApi;
import com.norvanix.sfu.stats.RoomStats;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/rest-api/sfu")
public class RestSFUController {

    private static Logger log = LoggerFactory.getLogger(RestSFUController.class);
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    private RestValidator validator = RestValidator.getInstance();

    private final NodeApi nodeApi;

    public RestSFUController() {
        nodeApi = Server.getNodeApi();
    }

    @RestMapping("/stats")
    public RoomStats stats(Map<String, String> params) {
        String roomName = params.get("roomName");
        // An empty value is rejected just like an absent key, so a request with roomName= never
        // reaches the room lookup.
        if (roomName == null || "".equals(roomName)) {
            throw new IllegalArgumentsException("roomName can't be null or empty");
        }
        RoomApi room = nodeApi.getRoom(roomName);
        if (room == null) {
            throw new NotFoundException("Room " + roomName + " not found");
        }
        // Only the stats call is guarded; the exception is logged here and rethrown as it is, so
        // the caller sees its original type.
        try {
            return room.getStats();
        } catch (Exception e) {
            log.error("Got error", e);
            throw e;
        }
    }
}
