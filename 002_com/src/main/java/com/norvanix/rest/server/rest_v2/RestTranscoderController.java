package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.exception.UnsupportedStreamNameException;
import com.norvanix.rest.server.exception.UnsupportedUriException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.PullAgentType;
import com.norvanix.server.commons.rmi.data.impl.TranscoderAgentFilter;
import com.norvanix.server.commons.rmi.operations.exception.AgentNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.TranscoderAgentInitException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping(value = "/rest-api/transcoder")
public class RestTranscoderController {

    private static Logger log = LoggerFactory.getLogger(RestMixerStreamController.class);

    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    /**
     * A shared validator obtained from the RestValidator singleton accessor.
     */
    private RestValidator validator = RestValidator.getInstance();

    /**
     * The scheme prefix that startup URIs are checked against by validateUri.
     */
    private static final String URI = "transcoder://";
    private final NodeApi nodeApi = Server.getNodeApi();

    @RestMapping(value = "/startup")
    public void pull(Map<String, String> params) {
        // Conversion is outside the try, so a conversion failure is not mapped.
        TranscoderAgentFilter filter = objectMapper.convertValue(params, TranscoderAgentFilter.class);
        try {
            // The stream name is validated before the URI, so if both are invalid the stream-name
            // error is the one reported.
            validator.validateStreamName(filter.getRemoteStreamName());
            validator.validateUri(filter.getUri(), URI);

            nodeApi.pullStream(filter);
        } catch (FormatNotSupportedException | UnsupportedStreamNameException
                | UnsupportedUriException | TranscoderAgentInitException e) {
            throw new IllegalArgumentsException(e.getMessage());
        } catch (Throwable e) {
            log.error("startup exception ", e);
            processRemoteException(e, e.getMessage());
        }

    }

    @RestMapping(value = "/terminate")
    public void terminate(Map<String, String> params) {
        AgentFilter filter = objectMapper.convertValue(params, AgentFilter.class);
        try {
            nodeApi.stopPullAgent(filter);
        } catch (Throwable e) {
            log.error("pull exception ", e);
            processRemoteException(e, e.getMessage());
        }
    }

    @RestMapping(value = "/find")
    public List<AgentFilter> find(Map<String, Object> params) {
        log.info("handleRequest /rest-api/transcoder/find params: " + params);
        AgentFilter filter = objectMapper.convertValue(params, AgentFilter.class);
        try {
            // Errors are mapped inline here. AgentNotFound becomes NotFound, and everything else
            // becomes an internal error without the message that processRemoteException would
            // keep.
            return nodeApi.findTranscoderAgents(filter);
        } catch (Throwable e) {
            if (log.isDebugEnabled()) log.debug("/rest-api/transcoder/find, got exception", e);
            if (e instanceof AgentNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    @RestMapping(value = "/find_all")
    public List<AgentFilter> findAll() {
        try {
            // Restricts the listing to pull agents of type TRANSCODER.
            return nodeApi.getPullAgents(PullAgentType.TRANSCODER);
        } catch (Throwable e) {
            log.error("Find all exception ", e);
            processRemoteException(e, e.getMessage());
        }
        // Unreachable in practice, because processRemoteException always throws.
        return null;
    }

    /**
     * Protected so the subclass can reuse it. Unlike the stream controller's version, the fallback
     * internal error keeps the original message.
     */
    protected void processRemoteException(Throwable e, String message) {
        if (e instanceof StreamNotFoundException || e instanceof AgentNotFoundException) {
            throw new NotFoundException(message);
        } else if (e instanceof UrlConflictException || e instanceof StreamConflictException) {
            throw new ConflictException(message);
        } else if (e instanceof IllegalArgumentsException) {
            throw ((IllegalArgumentsException) e);
        } else {
            throw new InternalErrorException(message);
        }
    }
}
