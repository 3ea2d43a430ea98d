/*
 * Maps /rest-api/stream requests onto NodeApi calls for finding streams, reading metrics, taking
 * snapshots, terminating streams, recording, dumping, injecting and sending events. Each handler
 * logs the request, turns its Map parameters into typed values with a shared Jackson mapper or
 * with casts, then makes one or a few NodeApi calls. Failures are caught as Throwable and become
 * the REST exceptions NotFoundException, ConflictException, IllegalArgumentsException or
 * InternalErrorException. The inject and event handlers do this through processRemoteException,
 * while the other handlers map errors inline. Snapshot is the only handler that loops: it polls
 * NodeApi until the image is ready or its attempts run out.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.exception.UnsupportedStreamNameException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.IInjectorFilter;
import com.norvanix.server.commons.rmi.data.impl.InjectorFilter;
import com.norvanix.server.commons.rmi.data.impl.RestStreamEvent;
import com.norvanix.server.commons.rmi.data.impl.SnapshotData;
import com.norvanix.server.commons.rmi.data.impl.SnapshotParams;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamDisplayElement;
import com.norvanix.server.commons.rmi.data.impl.StreamFilter;
import com.norvanix.server.commons.rmi.operations.exception.AgentNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.RecordException;
import com.norvanix.server.commons.rmi.operations.exception.SnapshotCreateException;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.StreamTerminatingException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/rest-api/stream")
public class RestStreamController {

    private static Logger log = LoggerFactory.getLogger(RestStreamController.class);
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Leaves null fields out of JSON written by this mapper; the mapper is static, so every
        // instance of the controller shares this setting.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    /**
     * Counts polling attempts, not seconds. With the 100 ms sleep in snapshot, 30 attempts give
     * roughly 3 seconds of waiting plus the time the calls themselves take.
     */
    private final int RESPONSE_TIMEOUT = 30;
    private RestValidator validator = RestValidator.getInstance();

    private final NodeApi nodeApi;

    /**
     * The NodeApi is fetched once, when the controller is built, and all handlers reuse it.
     */
    public RestStreamController() {
        nodeApi = Server.getNodeApi();
    }

    @RestMapping("/find")
    public List<StreamObject> find(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/find params:" + params);

        long t1 = System.currentTimeMillis();
        // The conversion runs before the try block, so an error while binding params to
        // StreamFilter is not translated by the catch below.
        StreamFilter filter = objectMapper.convertValue(params, StreamFilter.class);
        Collection<Stream> streams;

        List<StreamObject> resp = new ArrayList<StreamObject>();
        try {
            streams = nodeApi.findStreams(filter);
            for (Stream stream : streams) {
                StreamObject obj = StreamObject.wrap(stream);
                // When the filter asks for metrics, each matched stream costs one extra getMetrics
                // call, so the work grows with the number of streams returned.
                addDisplayElements(obj, filter.getDisplay());
                resp.add(obj);
            }
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/stream/find handled in " + (System.currentTimeMillis() - t1) + " ms");
            }
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/stream/find, got exception", e);
            }
            // Only StreamNotFoundException is reported as 404. Every other failure, including one
            // from addDisplayElements, becomes an InternalErrorException that carries no message.
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }

        return resp;
    }

    /**
     * Only the metrics element name has an effect; any other name is just logged at trace level.
     * t1 is set once, so each trace line shows the time elapsed since the method started, not the
     * cost of that element alone.
     */
    private void addDisplayElements(StreamObject obj, List<String> elements) throws StreamNotFoundException {
        long t1 = System.currentTimeMillis();
        if (elements != null) {
            for (String elName : elements) {
                if (StreamDisplayElement.metrics.name().equals(elName)) {
                    obj.setMetrics(nodeApi.getMetrics(obj.getMediaSessionId(), obj.getName()));
                }
                if (log.isTraceEnabled()) {
                    log.trace("Stream display element " + elName + " handled in " + (System.currentTimeMillis() - t1) + " ms");
                }
            }
        }
    }

    @RestMapping("/metrics")
    public Map<String, Number> metrics(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/metrics params:" + params);
        try {
            // The values are cast straight from the map, so a non-string value causes a
            // ClassCastException, which the catch below turns into InternalErrorException.
            String mediaSessionId = (String) params.get("mediaSessionId");
            String name = (String) params.get("name");
            return nodeApi.getMetrics(mediaSessionId, name);

        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/stream/metrics, got exception", e);
            }
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            }
            // Unlike find, this path passes the original message on to the client.
            throw new InternalErrorException(e.getMessage());
        }
    }

    @RestMapping("/snapshot")
    public SnapshotData snapshot(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/snapshot params:" + params);
        SnapshotParams snapshotParams = objectMapper.convertValue(params, SnapshotParams.class);

        // The counter is declared outside the try so that the timeout check after the loop can
        // read it.
        int i = 0;
        try {
            String snapshotId = nodeApi.takeSnapshot(snapshotParams.getStreamName());

            // poll every 100 ms until the snapshot is ready or the attempts run out
            do {
                SnapshotData data = nodeApi.findSnapshot(snapshotId, !snapshotParams.isPersist());
                if (data != null) {
                    return data;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; polling continues, and the thread's interrupt
                    // status is not restored.
                    log.error(e.getMessage(), e);
                }
            } while (++i < RESPONSE_TIMEOUT);
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/stream/snapshot, got exception", e);
            }
            // A failure to create the snapshot is reported as 404, the same as a missing stream.
            if ((e instanceof StreamNotFoundException) || (e instanceof SnapshotCreateException)) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }

        // Leaving the loop normally means every poll returned null, so the request ends as a
        // timeout error instead of 404.
        if (i == RESPONSE_TIMEOUT) {
            log.warn("Snapshot response timeout");
            throw new InternalErrorException("Snapshot response timeout");
        }
        throw new NotFoundException("NOT FOUND");
    }

    @RestMapping("/find_all")
    public List<Stream> findAll() {
        log.info("handleRequest /rest-api/stream/find_all");
        try {
            return nodeApi.getStreams();
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/stream/find_all, got exception", e);
            }
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    @RestMapping("/terminate")
    public void terminate(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/terminate params:" + params);
        try {
            // An explicit list under mediaSessionIds is used as given, with an unchecked cast.
            // Without it, the remaining params act as a filter, and the ids of all matching
            // streams are collected and terminated in one call.
            if (params.containsKey("mediaSessionIds")) {
                nodeApi.terminateStream((List<String>) params.get("mediaSessionIds"));
            } else {
                StreamFilter filter = objectMapper.convertValue(params, StreamFilter.class);
                Collection<Stream> streams = nodeApi.findStreams(filter);
                List<String> mediaSessionIds = new ArrayList<String>();
                for (Stream stream : streams) {
                    mediaSessionIds.add(stream.getMediaSessionId());
                }
                // If the filter matches nothing, terminateStream still runs, with an empty list.
                nodeApi.terminateStream(mediaSessionIds);
            }
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/stream/terminate, got exception", e);
            }
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else if (e instanceof StreamTerminatingException) {
                throw new InternalErrorException("Already terminating");
            }
            throw new InternalErrorException();
        }
    }

    @RestMapping("/stopRecording")
    public void stopRecording(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/stopRecording params:" + params);
        // The params are bound to a whole Stream only to read its mediaSessionId.
        Stream stream = objectMapper.convertValue(params, Stream.class);

        try {
            nodeApi.stopRecording(stream.getMediaSessionId());
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/stream/stopRecording, got exception", e);
            }
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND: " + e.getMessage(), e);
            } else if (e instanceof RecordException) {
                // A recorder failure is reported as 404 and keeps the cause, so a stream without
                // an active recording looks like a missing resource.
                throw new NotFoundException("RECORDER NOT FOUND: " + e.getMessage(), e);
            }
            throw new InternalErrorException(e.getMessage());
        }
    }

    @RestMapping("/startRecording")
    public void startRecording(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/startRecording params:" + params);
        // Only the nested config object is bound to FileRecordConfig; mediaSessionId is read
        // separately from the top-level params.
        FileRecordConfig config = objectMapper.convertValue(params.get("config"), FileRecordConfig.class);

        try {
            nodeApi.startRecording((String) params.get("mediaSessionId"), config);
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/stream/startRecording, got exception", e);
            }
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("Publish stream not found");
            }
            throw new InternalErrorException(e.getMessage());
        }
    }

    @RestMapping("/dumper/startup")
    public void dumperStartup(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/dumper/startup params:" + params);

        try {
            nodeApi.startVideoDumper((String) params.get("mediaSessionId"));
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/stream/dumper/startup, got exception", e);
            }
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            }
            throw new InternalErrorException();
        }
    }

    @RestMapping("/dumper/terminate")
    public void stopDumper(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/dumper/terminate params:" + params);
        try {
            nodeApi.stopVideoDumper((String) params.get("mediaSessionId"));
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/stream/dumper/terminate, got exception", e);
            }
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            }
            throw new InternalErrorException();
        }
    }

    @RestMapping("/inject/startup")
    public void startInject(Map<String, String> params) {
        try {
            IInjectorFilter filter = objectMapper.convertValue(params, InjectorFilter.class);
            // Both names are validated before the null or empty check. A name rejected with
            // UnsupportedStreamNameException leaves through the first catch and becomes
            // IllegalArgumentsException.
            validator.validateStreamName(filter.getLocalStreamName());
            validator.validateStreamName(filter.getRemoteStreamName());
            if (Strings.isNullOrEmpty(filter.getLocalStreamName()) || Strings.isNullOrEmpty(filter.getRemoteStreamName())) {
                throw new IllegalArgumentsException("Given stream names is null or empty");
            } else if (filter.getLocalStreamName().equals(filter.getRemoteStreamName())) {
                // This conflict is thrown inside the try, so the Throwable catch hands it to
                // processRemoteException, which turns it into ConflictException.
                throw new StreamConflictException("Cannot inject stream into itself");
            }
            nodeApi.injectStream(filter);
        } catch (UnsupportedStreamNameException e) {
            throw new IllegalArgumentsException(e.getMessage());
        } catch (Throwable t) {
            processRemoteException(t, t.getMessage());
        }
    }

    @RestMapping("/inject/terminate")
    public void stopInject(Map<String, String> params) {
        try {
            IInjectorFilter filter = objectMapper.convertValue(params, InjectorFilter.class);
            // Stopping needs only the local stream name; the remote name is not checked here.
            if (Strings.isNullOrEmpty(filter.getLocalStreamName())) {
                throw new IllegalArgumentsException("Given stream names is null or empty");
            }

            nodeApi.stopInjectingStream(filter);
        } catch (Throwable t) {
            processRemoteException(t, t.getMessage());
        }
    }

    @RestMapping("/inject/find_all")
    public List<IInjectorFilter> findInjects() {
        try {
            return nodeApi.findAllInjectedStreams();
        } catch (Throwable t) {
            processRemoteException(t, t.getMessage());
            // processRemoteException always throws, so this return is never reached; it is there
            // only so the method compiles.
            return Collections.emptyList();
        }
    }

    @RestMapping("/event/send")
    public void sendDataEvent(Map<String, Object> params) {
        try {
            RestStreamEvent event = objectMapper.convertValue(params, RestStreamEvent.class);
            nodeApi.sendStreamEvent(event);

        } catch (Throwable t) {
            processRemoteException(t, t.getMessage());
        }
    }

    /**
     * Always throws and never returns normally. Missing stream or agent gives NotFoundException
     * and URL or stream conflicts give ConflictException, both with the message passed in.
     * IllegalArgumentsException is rethrown unchanged, and anything else becomes
     * InternalErrorException without the message.
     */
    private void processRemoteException(Throwable t, String message) {
        if (t instanceof StreamNotFoundException || t instanceof AgentNotFoundException) {
            throw new NotFoundException(message);
        } else if (t instanceof UrlConflictException || t instanceof StreamConflictException) {
            throw new ConflictException(message);
        } else if (t instanceof IllegalArgumentsException) {
            throw (IllegalArgumentsException) t;
        }
        throw new InternalErrorException();
    }
}
