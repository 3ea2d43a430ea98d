/*
 * Serves RTMP pull agents under /rest-api/pull/rtmp: pull and terminate bind the request
 * parameters to an AgentFilter and pass it to the node API, and find_all lists agents of type
 * RTMP. Each handler logs the request, then logs any failure with its stack trace and hands it to
 * processRemoteException. That helper always throws: not-found errors become NotFoundException,
 * URL or stream conflicts become ConflictException, and anything else becomes
 * InternalErrorException without a message.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.PullAgentType;
import com.norvanix.server.commons.rmi.operations.exception.AgentNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for RTMP stream pull operations
 */

@RestMapping("/rest-api/pull/rtmp")
public class RestPullRtmpStreamController {

    private static Logger log = LoggerFactory.getLogger(RestPullRtmpStreamController.class);
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

    }

    private final NodeApi nodeApi;

    public RestPullRtmpStreamController() {
        this.nodeApi = Server.getNodeApi();
    }

    @RestMapping("/pull")
    public void pull(Map<String,String> params) {
        log.info("handleRequest /rest-api/pull/rtmp/pull params:" + params);
        AgentFilter filter = objectMapper.convertValue(params, AgentFilter.class);
        // When no local name is given the uri is reused, so a request with uri u1 and no
        // localStreamName is published locally as u1.
        if(filter.getLocalStreamName() == null) {
            filter.setLocalStreamName(filter.getUri());
        }
        try {
            nodeApi.pullStream(filter);
        } catch (Throwable e) {
            // The throwable itself is logged, so the stack trace is kept; the REST response
            // carries only the message.
            log.error("pull exception ", e);
            processRemoteException(e, e.getMessage());
        }
    }

    @RestMapping("/terminate")
    public void terminate(Map<String,String> params){
        log.info("handleRequest /rest-api/pull/rtmp/terminate params:" + params);

        AgentFilter filter = objectMapper.convertValue(params, AgentFilter.class);
        try {
            nodeApi.stopPullAgent(filter);
        } catch (Throwable e) {
            log.error("pull exception ", e);
            processRemoteException(e, e.getMessage());
        }
    }

    @RestMapping("/find_all")
    public List<AgentFilter> findAll() {
        log.info("handleRequest /rest-api/pull/rtmp/findAll");
        try {
            return nodeApi.getPullAgents(PullAgentType.RTMP);
        } catch (Throwable e) {
            log.error("Find all exception ", e);
            // The fixed text NOT FOUND replaces the remote message in the response.
            processRemoteException(e, "NOT FOUND");
            // Never reached, because processRemoteException always throws; it is there only for
            // the compiler.
            return null;
        }
    }

    private void processRemoteException(Throwable e, String message) {
        // A mixer conflict or an IllegalArgumentsException matches none of these branches and ends
        // in the generic one.
        if (e instanceof StreamNotFoundException || e instanceof AgentNotFoundException) {
            throw new NotFoundException(message);
        } else if (e instanceof UrlConflictException || e instanceof StreamConflictException) {
            throw new ConflictException(message);
        } else {
            throw new InternalErrorException();
        }
    }
}
