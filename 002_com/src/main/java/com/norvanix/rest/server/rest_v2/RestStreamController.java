/*
 * Exposes stream operations under "/rest-api/stream". Each endpoint converts its request parameter
 * map into a filter or parameter object with the shared Jackson mapper, calls the node API, and
 * turns any thrown error into a NotFound, Conflict, IllegalArguments or InternalError exception.
 * Find wraps each matching stream and can attach metrics to it. Snapshot asks for a snapshot and
 * then polls until it appears. Terminate takes either an explicit id list or the ids of every
 * stream matching a filter. The inject and event endpoints share processRemoteException for error
 * mapping, while the other endpoints map errors inline.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.media.output.ffmpeg.FileRecordConfig;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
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

    /**
     * Static, so every controller instance shares this one mapper, which is configured once when
     * the class loads.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Null fields are left out when this mapper serializes a value.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    /**
     * This is a poll count, not a time. With the 100 ms sleep between polls, 30 polls mean roughly
     * 3 seconds of waiting for a snapshot.
     */
    private final int RESPONSE_TIMEOUT = 30; // Max retry count
    /**
     * Fetched once per controller instance when it is constructed, and used by every endpoint.
     */
    private final NodeApi nodeApi = Server.getNodeApi();

    @RestMapping(value = "/find")
    public List<StreamObject> find(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/find params:" + params);
        long startTime = System.currentTimeMillis();
        StreamFilter filter = objectMapper.convertValue(params, StreamFilter.class);
        List<StreamObject> result = new ArrayList<>();
        try {
            // An empty match list gives an empty result rather than NotFound. NotFound appears
            // only if the node API itself throws StreamNotFoundException.
            List<Stream> streams = nodeApi.findStreams(filter);
            for (Stream stream : streams) {
                StreamObject object = StreamObject.wrap(stream);
                addDisplayElements(object, filter.getDisplay());
                result.add(object);
            }
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/stream/find handled in " + (System.currentTimeMillis() - startTime) + " ms");
            }
        } catch (Throwable e) {
            if (log.isDebugEnabled()) log.debug("/rest-api/stream/find, got exception", e);
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
        return result;
    }

    @RestMapping(value = "/metrics")
    public Map<String, Number> metrics(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/metrics params:" + params);
        try {
            // Missing keys pass null. A non-String value fails the cast, and the catch reports
            // that as an internal error carrying the exception message.
            return nodeApi.getMetrics((String) params.get("mediaSessionId"), (String) params.get("name"));
        } catch (Throwable e) {
            if (log.isDebugEnabled()) log.debug("/rest-api/stream/metrics, got exception", e);
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException(e.getMessage());
            }
        }
    }

    @RestMapping(value = "/snapshot")
    public SnapshotData snapshot(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/snapshot params:" + params);
        SnapshotParams snapshotParams;
        // Conversion happens outside the try, so a conversion failure escapes without being
        // mapped.
        snapshotParams = objectMapper.convertValue(params, SnapshotParams.class);
        int retries = 0;
        try {
            // takeSnapshot only returns an id. The snapshot itself has to be fetched by polling
            // findSnapshot.
            String snapshotId = nodeApi.takeSnapshot(snapshotParams.getStreamName());
            do {
                // The second argument is the inverse of the persist flag: persist true passes
                // false, and persist false passes true.
                SnapshotData ret = nodeApi.findSnapshot(snapshotId, !snapshotParams.isPersist());
                if (ret != null) {
                    return ret;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    log.error(e.getMessage(), e);
                }
                retries++;
            } while (retries < RESPONSE_TIMEOUT);
        } catch (Throwable e) {
            if (log.isDebugEnabled()) log.debug("/rest-api/stream/snapshot, got exception", e);
            // A failure to create the snapshot is reported the same way as a missing stream.
            if (e instanceof StreamNotFoundException || e instanceof SnapshotCreateException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }

        // This point is reached only after every poll returned null, and the caller then gets a
        // timeout error.
        if (retries == RESPONSE_TIMEOUT) {
            log.warn("Snapshot response timeout");
            throw new InternalErrorException("Snapshot response timeout");
        }
        throw new NotFoundException("NOT FOUND");
    }

    @RestMapping(value = "/find_all")
    public List<Stream> findAll() {
        log.info("handleRequest /rest-api/stream/find_all");
        try {
            // Unlike find, this returns the raw Stream objects, without StreamObject wrapping or
            // display elements.
            return nodeApi.getStreams();
        } catch (Throwable e) {
            if (log.isDebugEnabled()) log.debug("/rest-api/stream/find_all, got exception", e);
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    @RestMapping(value = "/terminate")
    public void terminate(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/terminate params:" + params);
        try {
            // An explicit id list skips the filter search entirely. Its unchecked cast fails only
            // when an element is used as a String, and that failure is reported as an internal
            // error.
            if (params.containsKey("mediaSessionIds")) {
                nodeApi.terminateStream((List<String>) params.get("mediaSessionIds"));
            } else {
                // Without explicit ids, the whole parameter map becomes a filter, and every
                // matching stream is terminated. If nothing matches, an empty id list is still
                // passed to terminateStream.
                StreamFilter filter = objectMapper.convertValue(params, StreamFilter.class);
                List<String> ids = new ArrayList<>();
                List<Stream> streams = nodeApi.findStreams(filter);
                for (Stream stream : streams) {
                    ids.add(stream.getMediaSessionId());
                }
                nodeApi.terminateStream(ids);
            }
        } catch (Throwable e) {
            if (log.isDebugEnabled()) log.debug("/rest-api/stream/terminate, got exception", e);
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else if (e instanceof StreamTerminatingException) {
                throw new InternalErrorException("Already terminating");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    @RestMapping(value = "/stopRecording")
    public void stopRecording(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/stopRecording params:" + params);
        // The parameters are read as a Stream only to pick out mediaSessionId. Conversion is
        // outside the try, so its errors are not mapped.
        Stream filter = objectMapper.convertValue(params, Stream.class);
        try {
            nodeApi.stopRecording(filter.getMediaSessionId());
        } catch (Throwable e) {
            if (log.isDebugEnabled()) log.debug("/rest-api/stream/stopRecording, got exception", e);
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND: " + e.getMessage(), e);
            } else if (e instanceof RecordException) {
                throw new NotFoundException("RECORDER NOT FOUND: " + e.getMessage(), e);
            } else {
                throw new InternalErrorException(e.getMessage());
            }
        }
    }

    @RestMapping(value = "/startRecording")
    public void startRecording(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/startRecording params:" + params);
        // The recording configuration is read from the nested "config" entry, not from the
        // top-level parameters.
        FileRecordConfig config = objectMapper.convertValue(params.get("config"), FileRecordConfig.class);
        try {
            nodeApi.startRecording((String) params.get("mediaSessionId"), config);
        } catch (Throwable e) {
            if (log.isDebugEnabled()) log.debug("/rest-api/stream/startRecording, got exception", e);
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("Publish stream not found");
            } else {
                throw new InternalErrorException(e.getMessage());
            }
        }
    }

    @RestMapping(value = "/dumper/startup")
    public void dumperStartup(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/dumper/startup params:" + params);
        try {
            nodeApi.startVideoDumper((String) params.get("mediaSessionId"));
        } catch (Throwable e) {
            if (log.isDebugEnabled()) log.debug("/rest-api/stream/dumper/startup, got exception", e);
            // Only StreamNotFoundException maps to NotFound. Any other failure becomes an internal
            // error with no message.
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    @RestMapping(value = "/dumper/terminate")
    public void stopDumper(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/dumper/terminate params:" + params);
        try {
            nodeApi.stopVideoDumper((String) params.get("mediaSessionId"));
        } catch (Throwable e) {
            if (log.isDebugEnabled()) log.debug("/rest-api/stream/dumper/terminate, got exception", e);
            if (e instanceof StreamNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }
    }

    @RestMapping(value = "/inject/startup")
    public void startInject(Map<String, String> params) {
        try {
            IInjectorFilter injectFilter = objectMapper.convertValue(params, InjectorFilter.class);
            // This check runs inside the try, so the IllegalArgumentsException it throws goes
            // through processRemoteException, which rethrows it unchanged.
            if (Strings.isNullOrEmpty(injectFilter.getLocalStreamName()) || Strings.isNullOrEmpty(injectFilter.getRemoteStreamName())) {
                throw new IllegalArgumentsException("Given stream names is null or empty");
            }
            // For example, local "a" with remote "a" raises StreamConflictException, and the
            // caller receives a ConflictException carrying this message.
            if (injectFilter.getLocalStreamName().equals(injectFilter.getRemoteStreamName())) {
                throw new StreamConflictException("Cannot inject stream into itself");
            }
            nodeApi.injectStream(injectFilter);
        } catch (Throwable e) {
            processRemoteException(e, e.getMessage());
        }
    }

    @RestMapping(value = "/inject/terminate")
    public void stopInject(Map<String, String> params) {
        try {
            IInjectorFilter filter = objectMapper.convertValue(params, InjectorFilter.class);
            // Stopping needs only the local stream name. The remote name is not checked.
            if (Strings.isNullOrEmpty(filter.getLocalStreamName())) {
                throw new IllegalArgumentsException("Given stream names is null or empty");
            }
            nodeApi.stopInjectingStream(filter);
        } catch (Throwable e) {
            processRemoteException(e, e.getMessage());
        }
    }

    @RestMapping(value = "/inject/find_all")
    public List<IInjectorFilter> findInjects() {
        try {
            return nodeApi.findAllInjectedStreams();
        } catch (Throwable e) {
            processRemoteException(e, e.getMessage());
            // processRemoteException always throws, so this return is there only to satisfy the
            // compiler.
            return Collections.emptyList();
        }
    }

    @RestMapping(value = "/event/send")
    public void sendDataEvent(Map<String, Object> params) {
        try {
            // Conversion sits inside the try here, so malformed event parameters end up as a
            // message-less internal error.
            RestStreamEvent event = objectMapper.convertValue(params, RestStreamEvent.class);
            nodeApi.sendStreamEvent(event);
        } catch (Throwable e) {
            processRemoteException(e, e.getMessage());
        }
    }

    /**
     * Every branch throws, so control never returns to the caller. Missing streams or agents map
     * to NotFound and URL or stream conflicts to Conflict. Argument errors pass through as they
     * are, and anything else becomes an internal error that drops the message.
     */
    private void processRemoteException(Throwable e, String message) {
        if (e instanceof StreamNotFoundException || e instanceof AgentNotFoundException) {
            throw new NotFoundException(message);
        } else if (e instanceof UrlConflictException || e instanceof StreamConflictException) {
            throw new ConflictException(message);
        } else if (e instanceof IllegalArgumentsException) {
            throw (IllegalArgumentsException) e;
        } else {
            throw new InternalErrorException();
        }
    }

    /**
     * Null display is a no-op. Only the "metrics" element does anything. For example, ["metrics",
     * "foo"] fetches metrics once and ignores "foo" apart from trace logging.
     */
    private void addDisplayElements(StreamObject object, List<String> display) throws StreamNotFoundException {
        // Taken once before the loop, so each trace line shows the time elapsed since the first
        // element, not the time for that element alone.
        long startTime = System.currentTimeMillis();
        if (display != null) {
            for (String el : display) {
                if (StreamDisplayElement.metrics.name().equals(el)) {
                    object.setMetrics(nodeApi.getMetrics(object.getMediaSessionId(), object.getName()));
                }
                if (log.isTraceEnabled()) {
                    log.trace("Stream display element " + el + " handled in " + (System.currentTimeMillis() - startTime) + " ms");
                }
            }
        }
    }

}
