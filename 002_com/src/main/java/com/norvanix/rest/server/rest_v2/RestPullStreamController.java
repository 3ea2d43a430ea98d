/*
 * Serves pull and push of streams under /rest-api/pull. Each handler binds the request parameters
 * to an AgentFilter with the shared mapper, calls the node API, and sends any failure to
 * processRemoteException. That helper always throws and keeps the original message in every
 * branch: not-found errors become NotFoundException, URL or stream conflicts become
 * ConflictException, and anything else becomes InternalErrorException. find_all lists only agents
 * of type WS.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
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
 * Controller for stream pull operations
 */

@RestMapping("/rest-api/pull")
public class RestPullStreamController {

    private static Logger log = LoggerFactory.getLogger(RestPullStreamController.class);
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

    }

    private final NodeApi nodeApi;

    public RestPullStreamController() {
        this.nodeApi = Server.getNodeApi();
    }

    @RestMapping("/pull")
    public void pull(Map<String,String> params) {
        log.info("handleRequest /rest-api/pull/pull params:" + params);
        AgentFilter filter = objectMapper.convertValue(params, AgentFilter.class);
        // The default is set before the null check below, so a request with only remoteStreamName
        // s1 gets localStreamName s1, and a request with neither name leaves both null and is
        // rejected.
        if (filter.getLocalStreamName() == null){
            filter.setLocalStreamName(filter.getRemoteStreamName());
        }
        try {
            // This is thrown inside the try, so it is logged and handed to processRemoteException
            // like a remote error; it matches neither named branch and leaves as
            // InternalErrorException with this message.
            if (filter.getRemoteStreamName() == null) {
                throw new IllegalArgumentsException("Remote stream name is null");
            }
            nodeApi.pullStream(filter);
        } catch (Throwable e) {
            log.error("pull exception ", e);
            processRemoteException(e);
        }
    }

    @RestMapping("/push")
    public void push(Map<String,String> params) {
        log.info("handleRequest /rest_v2-api/pull/push params:" + params);
        AgentFilter filter = objectMapper.convertValue(params, AgentFilter.class);
        try {
            // Push applies no default and no validation; the filter goes to the node API exactly
            // as bound.
            nodeApi.pushStream(filter);
        } catch (Throwable e) {
            log.error("push exception ", e);
            processRemoteException(e);
        }
    }

    @RestMapping("/terminate")
    public void terminate(Map<String,String> params){
        log.info("handleRequest /rest_v2-api/pull/terminate params:" + params);
        AgentFilter filter = objectMapper.convertValue(params, AgentFilter.class);
        try {
            nodeApi.stopPullAgent(filter);
        } catch (Throwable e) {
            log.error("pull exception ", e);
            processRemoteException(e);
        }
    }

    @RestMapping("/find_all")
    public List<AgentFilter> findAll() {
        log.info("handleRequest /rest_v2-api/pull/find_all");
        try {
            return nodeApi.getPullAgents(PullAgentType.WS);
        } catch (Throwable e) {
            log.error("Find all exception ", e);
            processRemoteException(e);
            // Never reached, because processRemoteException always throws.
            return null;
        }
    }

    private void processRemoteException(Throwable e) {
        if (e instanceof StreamNotFoundException || e instanceof AgentNotFoundException) {
            throw new NotFoundException(e.getMessage());
        } else if (e instanceof UrlConflictException || e instanceof StreamConflictException) {
            throw new ConflictException(e.getMessage());
        } else {
            // Unlike the sibling controllers, this one keeps the message even for unexpected
            // errors.
            throw new InternalErrorException(e.getMessage());
        }
    }
}
