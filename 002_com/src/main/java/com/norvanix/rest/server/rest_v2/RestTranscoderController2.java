/*
 * Serves the transcoder agent endpoints again under "/rest-api/transcoder2". Only startup has its
 * own logic: it requires an encoder config and validates the URI before the stream name.
 * Terminate, find and find_all delegate to the base class, and find adds its own log line first.
 * The subclass keeps its own mapper, validator and node API fields because the base class keeps
 * its copies private.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.UnsupportedStreamNameException;
import com.norvanix.rest.server.exception.UnsupportedUriException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.TranscoderAgentFilter;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.norvanix.server.commons.rmi.operations.exception.TranscoderAgentInitException;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transcoder agent REST API under "/rest-api/transcoder2". Startup requires an encoder config
 * and a "transcoder2://" URI; other operations are delegated to the base controller.
 */
@RestMapping(value = "/rest-api/transcoder2")
public class RestTranscoderController2 extends RestTranscoderController {

    private static Logger log = LoggerFactory.getLogger(RestTranscoderController2.class);

    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    private RestValidator validator = RestValidator.getInstance();

    private static final String URI = "transcoder2://";
    /**
     * Each instance therefore calls Server.getNodeApi twice, once for this field and once for the
     * base class's field.
     */
    private final NodeApi nodeApi = Server.getNodeApi();

    @Override
    @RestMapping(value = "/startup")
    public void pull(Map<String, String> params) {
        log.info("handleRequest /rest-api/transcoder2/startup params: " + params);
        TranscoderAgentFilter filter = objectMapper.convertValue(params, TranscoderAgentFilter.class);
        try {
            // Encoder presence is checked before any validation. A null or empty config is
            // rejected.
            if (filter.getEncoder() == null || filter.getEncoder().isEmpty()) {
                // IllegalArgumentsException is not in the multi-catch below. It reaches the
                // general branch, which logs it and rethrows it unchanged through
                // processRemoteException.
                throw new IllegalArgumentsException("Given encoder config is null or empty");
            }
            // Validation order is URI, then stream name, which is the reverse of the base class.
            validator.validateUri(filter.getUri(), URI);
            validator.validateStreamName(filter.getRemoteStreamName());

            nodeApi.pullStream(filter);
        } catch (FormatNotSupportedException | UnsupportedStreamNameException
                | UnsupportedUriException | TranscoderAgentInitException e) {
            throw new IllegalArgumentsException(e.getMessage());
        } catch (Throwable e) {
            log.error("startup exception ", e);
            // Uses the inherited mapping, so a fallback internal error keeps the original message.
            processRemoteException(e, e.getMessage());
        }

    }

    @Override
    @RestMapping(value = "/terminate")
    public void terminate(Map<String, String> params) {
        // Logging and error mapping happen in the base method under the base class's logger.
        super.terminate(params);
    }

    @Override
    @RestMapping(value = "/find")
    public List<AgentFilter> find(Map<String, Object> params) {
        log.info("handleRequest /rest-api/transcoder2/find params: " + params);
        // Each call logs twice, once here with the transcoder2 path and once in the base method
        // with the transcoder path.
        return super.find(params);
    }

    @Override
    @RestMapping(value = "/find_all")
    public List<AgentFilter> findAll() {
        // Returns the same TRANSCODER pull-agent list as the base endpoint, so the two paths are
        // not separated here.
        return super.findAll();
    }
}
