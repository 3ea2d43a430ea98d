/*
 * Manages file recordings of media sessions under /rest-api/recorder: find_all lists recording
 * sessions, startup begins a recording for a session with a config taken from the request, and
 * terminate stops a session's recording. Each handler calls the node API captured at construction
 * and maps its own failures. StreamNotFoundException becomes NotFoundException, terminate also
 * maps RecordException to NotFoundException, and every other error becomes InternalErrorException.
 * Failures are logged only when debug logging is enabled.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.media.output.ffmpeg.IRecordInfo;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.operations.exception.RecordException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for recorder operations
 */
@RestMapping("/rest-api/recorder")
public class RestRecorderController {

    private static final Logger log = LoggerFactory.getLogger(RestRecorderController.class);
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Runs once, when the class loads, for the mapper shared by all instances.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    private final NodeApi nodeApi;

    public RestRecorderController() {
        this.nodeApi = Server.getNodeApi();
    }

    @RestMapping("/find_all")
    public List<IRecordInfo> findAll() {
        log.info("handleRequest /rest-api/recorder/find_all");
        try {
            return nodeApi.getRecordingSessions();
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/recorder/find_all, got exception", e);
            }
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    @RestMapping("/startup")
    public void startup(Map<String, Object> params) {
        log.info("handleRequest /rest-api/recorder/startup params:" + params);
        // Only the nested config entry is converted. This happens before the try, so a conversion
        // failure here is not mapped by the catch below.
        FileRecordConfig config = objectMapper.convertValue(params.get("config"), FileRecordConfig.class);
        try {
            // The session id must be a String; any other type fails the cast inside the try and is
            // reported as InternalErrorException with the cast message.
            nodeApi.startRecording((String) params.get("mediaSessionId"), config);
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/recorder/startup, got exception", e);
            }
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("Publish stream not found");
            } else {
                throw new InternalErrorException(e.getMessage());
            }
        }
    }

    @RestMapping("/terminate")
    public void terminate(Map<String, Object> params) {
        log.info("handleRequest /rest-api/recorder/terminate params:" + params);
        // Only the media session id of the bound Stream is used.
        Stream stream = objectMapper.convertValue(params, Stream.class);
        try {
            nodeApi.stopRecording(stream.getMediaSessionId());
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/recorder/terminate, got exception", e);
            }
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else if (e instanceof RecordException) {
                // A RecordException is also reported as not found, but with its own text, so
                // callers can tell a missing recorder from a missing stream.
                throw new NotFoundException("RECORDER NOT FOUND");
            } else {
                throw new InternalErrorException(e.getMessage());
            }
        }
    }
}
