/*
 * Maps REST requests for calls, DTMF, stream lookup and RTSP agents onto `NodeApi`. Each handler
 * converts the parameter map into a data object with Jackson and makes one `NodeApi` call. Any
 * Throwable from that call is translated by its type into `NotFoundException`, `ConflictException`
 * or `InternalErrorException`. The original exception is logged only at debug level, and the
 * replacement carries no cause. Parameter conversion sits outside the try block in these handlers,
 * so a conversion failure escapes without being mapped.
 */
package com.norvanix.rest.server.rest_v1;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.CallConnection;
import com.norvanix.server.commons.rmi.data.impl.DTMF;
import com.norvanix.server.commons.rmi.data.impl.RtspAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamFilter;
import com.norvanix.server.commons.rmi.operations.exception.CallNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.RtspAgentAlreadyExistsException;
import com.norvanix.server.commons.rmi.operations.exception.RtspAgentNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.RtspAgentStartupException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping(value = "/RESTCall")
public class RestCallController {

    private static Logger log = LoggerFactory.getLogger(RestCallController.class);
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    private final NodeApi nodeApi;

    public RestCallController() {
        this.nodeApi = Server.getNodeApi();
    }

    /**
     * A `UrlConflictException` becomes a `ConflictException` with the same message; any other
     * failure becomes an `InternalErrorException` with no message.
     */
    @RestMapping(value = "/call")
    public void call(Map<String, Object> params) {
        log.info("handleRequest call params:" + params);
        CallConnection callConnection = objectMapper.convertValue(params, CallConnection.class);
        try {
            nodeApi.call(callConnection);
        } catch (Throwable e) {
            // When debug logging is off, the original exception is lost entirely, because the
            // exceptions thrown below do not wrap it.
            if (log.isDebugEnabled()) {
                log.debug("call, got exception", e);
            }
            if (e instanceof UrlConflictException) {
                throw new ConflictException(e.getMessage());
            } else {
                throw new InternalErrorException();
            }
        }
    }

    /**
     * Takes no parameters; a `CallNotFoundException` becomes a not-found error with the text "NO
     * CALLS FOUND".
     */
    @RestMapping(value = "/getCalls")
    public List<Call> getCalls() {
        log.info("handleRequest getCalls");
        try {
            return nodeApi.getCalls();
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("getCalls, got exception", e);
            }
            if (e instanceof CallNotFoundException) {
                throw new NotFoundException("NO CALLS FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    /**
     * Only `callId` is read from the converted `Call`; other keys in the map have no effect on the
     * result.
     */
    @RestMapping(value = "/getStatus")
    public String getStatus(Map<String, Object> params) {
        log.info("handleRequest getStatus params:" + params);
        Call call = objectMapper.convertValue(params, Call.class);
        try {
            return nodeApi.getCallStatus(call.getCallId());
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("getStatus, got exception", e);
            }
            if (e instanceof CallNotFoundException) {
                throw new NotFoundException("NO SUCH CALL");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    /**
     * Like `getStatus`, this uses only the call id, and a missing call is reported as "NOT FOUND".
     */
    @RestMapping(value = "/hangup")
    public void hangup(Map<String, Object> params) {
        log.info("handleRequest hangup params:" + params);
        Call call = objectMapper.convertValue(params, Call.class);
        try {
            nodeApi.hangup(call.getCallId());
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("hangup, got exception", e);
            }
            if (e instanceof CallNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    /**
     * The whole parameter map is converted into a `DTMF` object and passed on; only a
     * `CallNotFoundException` maps to not found.
     */
    @RestMapping(value = "/sendDTMF")
    public void sendDTMF(Map<String, Object> params) {
        log.info("handleRequest sendDTMF params:" + params);
        DTMF dtmf = objectMapper.convertValue(params, DTMF.class);
        try {
            nodeApi.sendDTMF(dtmf);
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("sendDTMF, got exception", e);
            }
            if (e instanceof CallNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    /**
     * Unlike the other handlers, this one does not log the request at info level;
     * `StreamNotFoundException` maps to not found.
     */
    @RestMapping(value = "/findStreams")
    public List<Stream> findStreams(Map<String, Object> params) {
        StreamFilter streamFilter = objectMapper.convertValue(params, StreamFilter.class);
        try {
            return nodeApi.findStreams(streamFilter);
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("findStreams, got exception", e);
            }
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    /**
     * The converted `RtspAgentFilter` acts as the search criteria; an `RtspAgentNotFoundException`
     * maps to not found.
     */
    @RestMapping(value = "/findRtspAgents")
    public List<RtspAgentFilter> findRtspAgents(Map<String, Object> params) {
        log.info("handleRequest findRtspAgents params: " + params);
        RtspAgentFilter rtspAgentFilter = objectMapper.convertValue(params, RtspAgentFilter.class);
        try {
            return nodeApi.findRtspAgents(rtspAgentFilter);
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("findRtspAgents, got exception", e);
            }
            if (e instanceof RtspAgentNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    /**
     * Lists every RTSP agent through `getRtspAgents`, without a filter; its debug message reuses
     * the "findRtspAgents" label.
     */
    @RestMapping(value = "/findAllRtspAgents")
    public List<RtspAgentFilter> findAllRtspAgents() {
        log.info("handleRequest getRtspAgents");
        try {
            return nodeApi.getRtspAgents();
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("findRtspAgents, got exception", e);
            }
            if (e instanceof RtspAgentNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    /**
     * Of the converted filter, only the URI is passed to the node.
     */
    @RestMapping(value = "/shutdownRtspAgent")
    public void shutdownRtspAgent(Map<String, Object> params) {
        log.info("handleRequest shutdownRtspAgent params: " + params);
        RtspAgentFilter rtspAgentFilter = objectMapper.convertValue(params, RtspAgentFilter.class);
        try {
            nodeApi.shutdownRtspAgent(rtspAgentFilter.getUri());
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("shutdownRtspAgent, got exception", e);
            }
            if (e instanceof RtspAgentNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    /**
     * Reads "uri" and "toStream" straight from the map, without Jackson; a key that is absent is
     * passed on as null.
     */
    @RestMapping(value = "/startupRtspAgent")
    public void startupRtspAgent(Map<String, String> params) {
        log.info("handleRequest startupRtspAgent params: " + params);
        String uri = params.get("uri");
        String toStream = params.get("toStream");
        try {
            nodeApi.startupRtspAgent(uri, toStream);
        } catch (Throwable e) {
            // The exception is logged at error level, but only when debug logging is enabled.
            if (log.isDebugEnabled()) {
                log.error("startupRtspAgent, got exception", e);
            }
            // Startup and already-exists failures keep their message in the
            // `InternalErrorException`; every other failure is reported without text.
            if (e instanceof RtspAgentStartupException ||
                    e instanceof RtspAgentAlreadyExistsException) {
                throw new InternalErrorException(e.getMessage());
            } else {
                throw new InternalErrorException();
            }
        }
    }
}
