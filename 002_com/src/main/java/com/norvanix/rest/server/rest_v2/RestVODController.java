/*
 * Exposes the /rest-api/vod endpoints that start, stop and list VOD pull agents through the
 * NodeApi, converting request parameters into an AgentFilter with a shared Jackson mapper.
 * Failures from startup, terminate and find_all go to processRemoteException, which always throws:
 * not-found exceptions become NotFoundException, URL or stream conflicts become ConflictException,
 * and the rest InternalErrorException. find maps its own errors and recognises only
 * AgentNotFoundException as not found.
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
import com.norvanix.server.remote.vod.VodUrls;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/rest-api/vod")
public class RestVODController {

    private static Logger log = LoggerFactory.getLogger(RestMixerStreamController.class);
    private static ObjectMapper objectMapper;

    static {
        objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    private final NodeApi nodeApi;

    public RestVODController() {
        this.nodeApi = Server.getNodeApi();
    }


    @RestMapping(value = "/startup")
    public void pull(Map<String, String> params){
        AgentFilter filter = objectMapper.convertValue(params, AgentFilter.class);
        // Defaults the local stream name to the uri, so params holding only a uri yield a filter
        // whose localStreamName equals that uri.
        if (filter.getLocalStreamName() == null) {
            filter.setLocalStreamName(filter.getUri());
        }

        try {
            // Only vod-live URLs are accepted; any other uri raises UrlConflictException inside
            // the try, which the catch maps to ConflictException("Failed to get agent storage").
            if(!VodUrls.isVodLiveUrl(filter.getUri())) {
                throw new UrlConflictException("Failed to get agent storage");
            }
            nodeApi.pullStream(filter);
        } catch (Throwable throwable) {
            log.error("startup exception ", throwable);
            // processRemoteException throws in every branch, so the catch never returns normally
            // and the error reaches the caller.
            processRemoteException(throwable, throwable.getMessage());
        }
    }

    @RestMapping(value = "/terminate")
    public void terminate(Map<String, String> params){
        AgentFilter filter = objectMapper.convertValue(params, AgentFilter.class);
        try {
            nodeApi.stopPullAgent(filter);
        } catch (Throwable throwable) {
            log.error("pull exception ", throwable);
            processRemoteException(throwable, throwable.getMessage());
        }
    }

    @RestMapping(value = "/find")
    public List<AgentFilter> find(Map<String, Object> params) {
        log.info("handleRequest /rest-api/vod/find params: "+ params);
        AgentFilter pullAgentFilter = objectMapper.convertValue(params, AgentFilter.class);
        try {
            return nodeApi.findVODAgents(pullAgentFilter);
        } catch (Throwable throwable) {
            if(log.isDebugEnabled()) {
                log.debug("/rest-api/vod/find, got exception", throwable);
            }

            // StreamNotFoundException and conflict exceptions are not singled out here, so from
            // this endpoint they become InternalErrorException.
            if (throwable instanceof AgentNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    @RestMapping(value = "/find_all")
    public List<AgentFilter> findAll() {
        try {
            return nodeApi.getPullAgents(PullAgentType.VOD);
        } catch (Throwable e) {
            log.error("Find all exception ", e);
            processRemoteException(e, e.getMessage());
            // Never reached because processRemoteException always throws; it exists only so the
            // method compiles with a return on this path.
            return null;
        }
    }

    /**
     * The same message is used for both not-found and conflict responses; the internal error
     * carries none.
     */
    private void processRemoteException(Throwable e, String message) {
        if (e instanceof StreamNotFoundException || e instanceof AgentNotFoundException) {
            throw new NotFoundException(message);
        } else if (e instanceof UrlConflictException || e instanceof StreamConflictException) {
            throw new ConflictException(message);
        } else {
            throw new InternalErrorException();
        }
    }
}
