/*
 * Handles stream termination and lookup by media session id through `NodeApi`. Each handler
 * converts the parameters into a `Stream`, reads only its media session id, and maps failures to
 * not-found or internal errors.
 */
package com.norvanix.rest.server.rest_v1;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.StreamTerminatingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping(value = "/RESTStream")
public class RestStreamController {

    private static Logger log = LoggerFactory.getLogger(RestStreamController.class);
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    private final NodeApi nodeApi;

    public RestStreamController() {
        this.nodeApi = Server.getNodeApi();
    }

    @RestMapping(value = "/terminate")
    public void terminate(Map<String, Object> params) {
        log.info("handleRequest terminate params:" + params);
        Stream stream = objectMapper.convertValue(params, Stream.class);
        try {
            // `terminateStream` takes a list of ids, so the single id from the request is wrapped
            // in a one-element list.
            List streamIdList = new ArrayList<>();
            streamIdList.add(stream.getMediaSessionId());
            nodeApi.terminateStream(streamIdList);
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("terminate, got exception", e);
            }
            // `StreamNotFoundException` maps to not found, and a `StreamTerminatingException`
            // becomes an internal error with the text "Already terminating".
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else if (e instanceof StreamTerminatingException) {
                throw new InternalErrorException("Already terminating");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    @RestMapping(value = "/getStream")
    public Stream getStream(Map<String, Object> params) {
        log.info("handleRequest getStream params:" + params);
        Stream stream = objectMapper.convertValue(params, Stream.class);
        try {
            return nodeApi.getStream(stream.getMediaSessionId());
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("terminate, got exception", e);
            }
            // The check is made on the cause of the caught exception, not on the exception itself.
            // A `StreamNotFoundException` thrown directly, without a wrapper, therefore becomes an
            // `InternalErrorException`.
            Throwable target = e.getCause();
            if (target != null && target instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }
}
