/*
 * Exposes mixer operations under /rest-api/mixer. Each handler turns the request parameters into
 * an agent filter with the shared Jackson mapper and forwards it to the node API captured at
 * construction. Any failure goes through processRemoteException, which turns known remote errors
 * into NotFoundException or ConflictException, lets IllegalArgumentsException through unchanged,
 * and reduces everything else to a bare InternalErrorException. The checks in setConstraints run
 * inside its try block, so their exceptions take that same path.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.rest.server.exception.UnsupportedStreamNameException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerConstraintsAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.PullAgentType;
import com.norvanix.server.commons.rmi.operations.exception.AgentNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.MixerConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for mixer operations
 */

@RestMapping("/rest-api/mixer")
public class RestMixerStreamController {

    private static Logger log = LoggerFactory.getLogger(RestMixerStreamController.class);
    private static ObjectMapper objectMapper = new ObjectMapper();
    private RestValidator validator = RestValidator.getInstance();

    static {
        // Runs once when the class loads; NON_NULL makes the mapper skip null properties when it
        // serializes, and every instance shares this one mapper.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

    }

    private final NodeApi nodeApi;

    public RestMixerStreamController() {
        // Resolved once per controller, and the final field keeps that instance for the
        // controller's lifetime, so later changes to what Server.getNodeApi returns are not seen
        // here.
        this.nodeApi = Server.getNodeApi();
    }

    @RestMapping("/startup")
    public void pull(Map<String,String> params) {
        // Unlike the other handlers, startup binds the parameters to MixerAgentFilter properties;
        // the result is still passed on as a plain AgentFilter.
        AgentFilter filter = objectMapper.convertValue(params, MixerAgentFilter.class);
        try {
            nodeApi.pullStream(filter);
        } catch (Throwable e) {
            log.error("startup exception {}", e.getMessage());
            processRemoteException(e, e.getMessage());
        }
    }

    @RestMapping("/terminate")
    public void terminate(Map<String,String> params){
        AgentFilter filter = objectMapper.convertValue(params, AgentFilter.class);
        try {
            nodeApi.stopPullAgent(filter);
        } catch (Throwable e) {
            log.error("pull exception {}", e.getMessage());
            processRemoteException(e, e.getMessage());
        }
    }

    @RestMapping("/find_all")
    public List<AgentFilter> findAll() {
        try {
            // Only agents of type MIXER are listed.
            return nodeApi.getPullAgents(PullAgentType.MIXER);
        } catch (Throwable e) {
            log.error("Find all exception {}", e.getMessage());
            processRemoteException(e, e.getMessage());
            // processRemoteException always throws, so this return is never reached; Java still
            // needs a return on this path.
            return null;
        }
    }

    @RestMapping("/add")
    public void add(Map <String,String> params) {
        AgentFilter filter = objectMapper.convertValue(params, AgentFilter.class);
        try {
            // The remote stream name is checked before the node API is called, so a rejected name
            // never reaches addStreamToMixer.
            validator.validateStreamName(filter.getRemoteStreamName());
            nodeApi.addStreamToMixer(filter);
        } catch (UnsupportedStreamNameException e) {
            throw new IllegalArgumentsException(e.getMessage());
        } catch (Throwable e) {
            log.error("pull exception {}", e.getMessage());
            processRemoteException(e, e.getMessage());
        }
    }

    @RestMapping("/remove")
    public void remove(Map <String,String> params) {
        AgentFilter filter = objectMapper.convertValue(params, AgentFilter.class);
        try {
            nodeApi.removeStreamFromMixer(filter);
        } catch (Throwable e) {
            log.error("pull exception {}", e.getMessage());
            processRemoteException(e, e.getMessage());
        }
    }

    @RestMapping("/setAudioVideo")
    public void setConstraints(MixerConstraintsAgentFilter filter) {
        try {
            // At least one constraint is needed: an audioLevel with no videoMuted passes, while
            // both missing fails.
            if (filter.getVideoMuted() == null && filter.getAudioLevel() == null) {
                throw new IllegalArgumentsException("No constraints given for stream");        
            }
            // The uri names the mixer whose streams get the constraints.
            if (filter.getUri() == null) {
                throw new IllegalArgumentsException("No mixer specified");        
            }
            // Streams are chosen either by streamsQuery or by streamPattern, and one of them must
            // be present.
            if (filter.getStreamsQuery() == null && filter.getStreamPattern() == null) {
                throw new IllegalArgumentsException("No pattern or list specified");        
            }
            nodeApi.setMixerStreamConstraints(filter);
        } catch (Throwable e) {
            log.error("Set constraints exception {}", e.getMessage());
            // The IllegalArgumentsException from the checks above is caught here as well, and
            // processRemoteException rethrows it unchanged.
            processRemoteException(e, e.getMessage());
        }
    }

    private void processRemoteException(Throwable e, String message) {
        // For example, a MixerConflictException with message busy becomes ConflictException(busy),
        // and a plain RuntimeException becomes InternalErrorException with no message.
        if (e instanceof StreamNotFoundException || e instanceof AgentNotFoundException) {
            throw new NotFoundException(message);
        } else if (e instanceof UrlConflictException || e instanceof MixerConflictException
                || e instanceof StreamConflictException) {
            throw new ConflictException(message);
        } else if (e instanceof IllegalArgumentsException) {
            // Rethrown as the same object, so validation errors from setConstraints keep their
            // type and message.
            throw (IllegalArgumentsException) e;
        } else {
            // Any other failure loses its message here; the caller has already logged it.
            throw new InternalErrorException();
        }
    }

}
