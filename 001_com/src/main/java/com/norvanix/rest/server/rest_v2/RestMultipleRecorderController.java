/*
 * Maps /rest-api/multipleRecorder requests onto NodeApi calls that list, start, extend, shrink and
 * stop recording sessions, each keyed by a uri parameter. Streams are added to or removed from a
 * session by mediaSessionId. The handlers translate errors differently. find_all, add and remove
 * turn failures into REST exceptions. startup only passes ConflictException through, and terminate
 * adds no translation at all, so errors from those two reach the caller as NodeApi throws them.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.media.output.ffmpeg.IMultipleRecordInfo;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/rest-api/multipleRecorder")
public class RestMultipleRecorderController {

    private final static Logger log = LoggerFactory.getLogger(RestRecorderController.class);
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Leaves null fields out of JSON written by this shared static mapper.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    private final NodeApi nodeApi;

    public RestMultipleRecorderController() {
        nodeApi = Server.getNodeApi();
    }

    @RestMapping("/find_all")
    public List<IMultipleRecordInfo> findAll() {
        log.info("handleRequest /rest-api/multipleRecorder/find_all");
        try {
            return nodeApi.getMultipleRecordingSessions();
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/multipleRecorder/find_all, got exception", e);
            }
            // StreamNotFoundException becomes 404 and every other failure becomes an
            // InternalErrorException without a message.
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    @RestMapping("/startup")
    public void startup(Map<String, Object> params) {
        try {
            // The catch only rethrows ConflictException; it and every other exception from NodeApi
            // propagate unchanged.
            nodeApi.startMultipleRecorder((String) params.get("uri"));
        } catch (ConflictException e) {
            throw e;
        }
    }

    @RestMapping("/add")
    public void addStream(Map<String, Object> params) {
        try {
            // A missing uri or mediaSessionId arrives as null; how that is handled depends
            // entirely on NodeApi.
            nodeApi.addStreamToMultipleRecorder((String) params.get("uri"), (String) params.get("mediaSessionId"));
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/multipleRecorder/add, got exception", e);
            }
            // Only StreamNotFoundException is rebuilt, keeping its message. REST exceptions that
            // NodeApi already throws pass through unchanged, and anything else becomes an internal
            // error with the original message.
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException(e.getMessage());
            } else if (e instanceof NotFoundException) {
                throw (NotFoundException)e;
            } else if (e instanceof ConflictException) {
                throw (ConflictException)e;
            } else if (e instanceof IllegalArgumentsException) {
                throw (IllegalArgumentsException)e;
            }
            throw new InternalErrorException(e.getMessage());
        }
    }

    @RestMapping("/remove")
    public void removeStream(Map<String, Object> params) {
        try {
            nodeApi.removeStreamFromMultipleRecorder((String) params.get("uri"), (String) params.get("mediaSessionId"));
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/multipleRecorder/remove, got exception", e);
            }
            // A NotFoundException raised by NodeApi is rebuilt from its message alone, so its
            // cause is dropped. Conflicts are not passed through here and end as internal errors.
            if (e instanceof StreamNotFoundException || e instanceof NotFoundException) {
                throw new NotFoundException(e.getMessage());
            } else if (e instanceof IllegalArgumentsException) {
                throw (IllegalArgumentsException)e;
            }
            throw new InternalErrorException(e.getMessage());
        }
    }

    @RestMapping("/terminate")
    public void terminate(Map<String, Object> params) {
        log.info("handleRequest /rest-api/multipleRecorder/terminate params:" + params);
        // There is no try block, so any exception from stopMultipleRecorder propagates unchanged
        // to the caller.
        nodeApi.stopMultipleRecorder((String) params.get("uri"));
    }
}
