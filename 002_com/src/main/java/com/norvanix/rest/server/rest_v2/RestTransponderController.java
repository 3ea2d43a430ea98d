/*
 * Exposes the /rest-api/push endpoints, which turn a request parameter map into a transponder data
 * object with the shared Jackson mapper, pass it to the NodeApi and return what the node returns.
 * Each handler wraps its NodeApi call in a catch of any Throwable and throws whatever
 * processRemoteException builds. That helper turns the node's not-found exceptions into
 * NotFoundException and its conflict exceptions into ConflictException; anything else is logged
 * and becomes InternalErrorException. The terminate, mute and unmute handlers first reject a
 * missing or empty mediaSessionId, before any node call.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.PushSound;
import com.norvanix.server.commons.rmi.data.impl.Transponder;
import com.norvanix.server.commons.rmi.data.impl.TransponderFilter;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.commons.rmi.operations.exception.CallNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.SoundFileNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.TransponderConflictException;
import com.norvanix.server.commons.rmi.operations.exception.TransponderNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/rest-api/push")
public class RestTransponderController {

    private static Logger log = LoggerFactory.getLogger(RestTransponderController.class);
    /**
     * Created and configured once in the static block and shared by every handler and instance;
     * NON_NULL means null properties are left out when this mapper serializes.
     */
    private static ObjectMapper objectMapper;


    static {
        objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    /**
     * Looked up once when the controller is built, so later requests reuse the same NodeApi
     * reference.
     */
    private final NodeApi nodeApi;

    public RestTransponderController() {
        this.nodeApi = Server.getNodeApi();
    }

    @RestMapping(value = "/startup")
    public Transponder startup(Map<String, Object> params) {
        log.info("handleRequest /rest-api/push/startup params:" + params);
        TransponderStartup transponderStartup = objectMapper.convertValue(params, TransponderStartup.class);
        try {
            return nodeApi.createTransponder(transponderStartup);
        } catch (Throwable e) {
            // The not-found text prefers the cause's message and falls back to a fixed text when
            // there is no cause; it is used only if the exception maps to NotFoundException.
            throw processRemoteException(e, "/rest-api/push/startup, got exception",
                    e.getCause() != null ? e.getCause().getMessage() : "Can not start transponder");
        }
    }

    @RestMapping(value = "/find")
    public List<Transponder> find(Map<String, Object> params) {
        log.info("handleRequest /rest-api/push/find params:" + params);
        TransponderFilter transponderFilter = objectMapper.convertValue(params, TransponderFilter.class);
        try {
            return nodeApi.findTransponders(transponderFilter);
        } catch (Throwable e) {
            throw processRemoteException(e, "/rest-api/push/find, got exception", "Not found transponder");
        }

    }

    @RestMapping(value = "/find_all")
    public List<Transponder> findAll() {
        log.info("handleRequest /rest-api/push/find_all");
        try {
            return nodeApi.getTransponders();
        } catch (Throwable e) {
            throw processRemoteException(e, "/rest-api/push/find_all, got exception", "Not found any transponder");
        }
    }

    @RestMapping(value = "/terminate")
    public void terminate(Map<String, Object> params) {
        log.info("handleRequest /rest-api/push/terminate params:" + params);
        Transponder transponder = objectMapper.convertValue(params, Transponder.class);
        // The check sits outside the try, so this ConflictException reaches the caller directly
        // instead of being remapped by processRemoteException.
        if (Strings.isNullOrEmpty(transponder.getMediaSessionId())) {
            throw new ConflictException("Field mediaSessionId is required");
        }
        try {
            nodeApi.terminateTransponder(transponder.getMediaSessionId());
        } catch (Throwable e) {
            throw processRemoteException(e, "/rest-api/push/terminate, got exception", "Not found transponder");
        }
    }

    @RestMapping(value = "/mute")
    public void mute(Map<String, Object> params) {
        log.info("handleRequest /rest-api/push/mute params:" + params);
        Transponder transponder = objectMapper.convertValue(params, Transponder.class);
        if (Strings.isNullOrEmpty(transponder.getMediaSessionId())) {
            throw new ConflictException("Field mediaSessionId is required");
        }
        try {
            nodeApi.mute(transponder.getMediaSessionId());
        } catch (Throwable e) {
            throw processRemoteException(e, "/rest-api/push/terminate, got exception", "Not found transponder");
        }
    }

    @RestMapping(value = "/unmute")
    public void unmute(Map<String, Object> params) {
        log.info("handleRequest /rest-api/push/unmute params:" + params);
        Transponder transponder = objectMapper.convertValue(params, Transponder.class);
        if (Strings.isNullOrEmpty(transponder.getMediaSessionId())) {
            throw new ConflictException("Field mediaSessionId is required");
        }
        try {
            nodeApi.unmute(transponder.getMediaSessionId());
        } catch (Throwable e) {
            throw processRemoteException(e, "/rest-api/push/terminate, got exception", "Not found transponder");
        }
    }

    @RestMapping(value = "/sound_on")
    public void soundOn(Map<String, Object> params) {
        log.info("handleRequest /rest-api/push/sound_on params:" + params);
        try {
            // Conversion is inside the try, so a parameter map that cannot be turned into
            // PushSound (convertValue throws IllegalArgumentException) ends up as
            // InternalErrorException rather than escaping raw.
            PushSound pushSound = objectMapper.convertValue(params, PushSound.class);
            nodeApi.injectSound(pushSound.getMediaSessionId(), pushSound.getSoundFile(), pushSound.getLoop());
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/push/sound_on, got exception", e);
            }
            // Here the not-found text is the exception's own message, so a missing sound file or
            // call reports what the node said.
            throw processRemoteException(e, "/rest-api/push/sound_on, got exception", e.getMessage());
        }
    }

    @RestMapping(value = "/sound_off")
    public void soundOff(Map<String, Object> params) {
        log.info("handleRequest /rest-api/push/sound_off params:" + params);
        try {
            // The id is read straight from the map; a value that is not a String throws
            // ClassCastException inside the try and becomes InternalErrorException.
            nodeApi.stopInjectSound((String) params.get("mediaSessionId"));
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.debug("/rest-api/pus/sound_off, got exception", e);
            }
            throw processRemoteException(e, "/rest-api/push/sound_off, got exception", "Not found transponder");
        }
    }

    /**
     * Returns rather than throws the mapped exception so callers can write throw
     * processRemoteException(...) and the compiler sees the branch end. Only the fallback branch
     * logs; not-found and conflict cases are passed on without a log entry. Conflict keeps the
     * original message, while not-found uses the caller's notFoundMessage, e.g.
     * TransponderNotFoundException from find gives NotFoundException("Not found transponder").
     */
    private RuntimeException processRemoteException(Throwable e, String errorMessage, String notFoundMessage) {
        RuntimeException throwE;
        if (e instanceof TransponderNotFoundException || e instanceof SoundFileNotFoundException  || e instanceof CallNotFoundException) {
            throwE = new NotFoundException(notFoundMessage);
        } else if (e instanceof TransponderConflictException || e instanceof UrlConflictException) {
            throwE = new ConflictException(e.getMessage());
        } else {
            log.error(errorMessage, e);
            throwE = new InternalErrorException();
        }
        return throwE;

    }
}
