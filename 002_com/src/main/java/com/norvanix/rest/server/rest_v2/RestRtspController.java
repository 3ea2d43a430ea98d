/*
 * Controls RTSP agents under /rest-api/rtsp: startup starts an agent for a uri and a local stream
 * name, find and find_all look agents up, and terminate shuts one down by uri. find and terminate
 * bind their parameters to an RtspAgentFilter with the shared mapper, while startup reads the raw
 * map. Each handler turns node API failures into REST exceptions itself, and keeps the remote
 * message only for startup failures and conflicts.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.RtspAgentFilter;
import com.norvanix.server.commons.rmi.operations.exception.RtspAgentAlreadyExistsException;
import com.norvanix.server.commons.rmi.operations.exception.RtspAgentNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.RtspAgentStartupException;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for RTSP agent operations
 */
@RestMapping ("/rest-api/rtsp")
public class RestRtspController {

    private static Logger log = LoggerFactory.getLogger(RestCallController.class);
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    private final NodeApi nodeApi;

    public RestRtspController() {
        this.nodeApi = Server.getNodeApi();
    }

    /**
     *
     * @handler /rest-api/rtsp/startup
     * @browserGet {
     *  "uri":"rtsp://XX.XX.XX.XX:3000/test.sdp"
     * }
     */
    @RestMapping("/startup")
    public void startup(Map<String, String> params) {
        log.info("handleRequest /rest-api/rtsp/startup params: " + params);
        String uri = params.get("uri");
        // localStreamName wins and toStream is the fallback: toStream cam1 alone gives cam1, both
        // given gives localStreamName, and neither gives null, which is passed on as is.
        String mainStream = params.get("localStreamName");
        if (mainStream == null) {
            mainStream = params.get("toStream");
        }
        try {
            // The uri is not checked here; a missing uri reaches the node API as null.
            nodeApi.startupRtspAgent(uri, mainStream);
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.error("/rest-api/rtsp/startup, got exception", e);
            }
            // Startup failures keep the remote message, unlike the generic branch below.
            if (e instanceof RtspAgentStartupException) {
                throw new InternalErrorException(e.getMessage());
            } else if (e instanceof RtspAgentAlreadyExistsException || e instanceof StreamConflictException) {
                throw new ConflictException(e.getMessage());
            } else {
                throw new InternalErrorException();
            }
        }
    }

    /**
     *
     * @handler /rest-api/rtsp/find
     * @browserGet {
     *  "uri":"rtsp://XX.XX.XX.XX:3000/test.sdp"
     * }
     */
    @RestMapping ("/find")
    public List<RtspAgentFilter> find(Map<String, Object> params) {
        log.info("handleRequest /rest-api/rtsp/find params: " + params);
        // Any parameters that match RtspAgentFilter properties become search criteria for the
        // lookup.
        RtspAgentFilter filter = objectMapper.convertValue(params, RtspAgentFilter.class);
        try {
            return nodeApi.findRtspAgents(filter);
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/rtsp/find, got exception", e);
            }
            if (e instanceof RtspAgentNotFoundException) {
                // Only RtspAgentNotFoundException is mapped to not found, and it uses fixed text;
                // anything else becomes InternalErrorException without its message.
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    /**
     *
     * @handler /rest-api/rtsp/find_all
     */
    @RestMapping ("/find_all")
    public List<RtspAgentFilter> findAll() {
        log.info("handleRequest rest-api/rtsp/find_all");
        try {
            // Takes no filter, unlike find, and uses the same error mapping.
            return nodeApi.getRtspAgents();
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("rest-api/rtsp/find_all, got exception", e);
            }
            if (e instanceof RtspAgentNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    /**
     *
     * @handler /rest-api/rtsp/terminate
     * @browserGet {
     *  "uri":"rtsp://XX.XX.XX.XX:3000/test.sdp"
     * }
     */
    @RestMapping ("/terminate")
    public void terminate(Map<String, Object> params) {
        log.info("handleRequest rest-api/rtsp/terminate params: " + params);
        RtspAgentFilter filter = objectMapper.convertValue(params, RtspAgentFilter.class);
        try {
            // Only the uri from the bound filter is used to pick the agent to shut down.
            nodeApi.shutdownRtspAgent(filter.getUri());
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("rest-api/rtsp/terminate, got exception", e);
            }
            if (e instanceof RtspAgentNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }
}
