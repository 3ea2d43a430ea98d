/*
 * Handles REST requests under /rest-api/api. Most handlers turn the request's parameter map into a
 * Connection or Call object with a shared Jackson mapper and forward it to the node API. The
 * metric-profile endpoints instead convert their settings and hand them to the StatSamplerThread
 * singleton. Node API failures are caught as Throwable and turned into REST exceptions: session
 * creation maps URL and stream conflicts to ConflictException, and the other node API handlers use
 * processRemoteException, which maps not-found types to NotFoundException. Everything else becomes
 * InternalErrorException. The legacy metric endpoint first rewrites ServerConfigDto entries into
 * ProfileDto form, then follows the same path as the profile endpoint.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.media.stats.StatSamplerThread;
import com.norvanix.oam.protocol.dto.ProfileDto;
import com.norvanix.oam.protocol.dto.ProfileRuleDto;
import com.norvanix.oam.protocol.dto.ProfileRuleType;
import com.norvanix.oam.protocol.dto.ServerConfigDto;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.IWCSCallAgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.operations.exception.CallNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.SoundFileNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/rest-api/api")
public class RestAPIController {
    private static Logger log = LoggerFactory.getLogger(RestAPIController.class);
    /**
     * One mapper instance serves every handler; its only setting is applied in the static
     * initializer, before any handler can use it.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Fetched from Server when the controller is constructed, so the node API must already be
     * available by then.
     */
    private NodeApi nodeApi = Server.getNodeApi();

    static {
        // Null-valued properties are left out whenever this mapper writes an object.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    /**
     * Создаёт сессию. При конфликте URL или потока выбрасывает
     * ConflictException, при прочих ошибках InternalErrorException
     * @param params параметры REST запроса(Connection)
     */
    @RestMapping("/create-session")
    public void createSession(Map<String, Object> params) {
        log.info("handleRequest create-session params:" + params);

        // convertValue maps the keys in params onto Connection's properties; it runs before the
        // try block, so a conversion failure is not mapped by the catch below.
        Connection agent = objectMapper.convertValue(params, Connection.class);
        try {
            nodeApi.createWCSCallAgent(agent);
        } catch(Throwable e) {
            // Only URL and stream conflicts become ConflictException carrying the remote message;
            // every other failure, not-found types included, becomes InternalErrorException
            // because processRemoteException is not used here.
            if(e instanceof UrlConflictException || e instanceof StreamConflictException) throw new ConflictException(e.getMessage());
            throw new InternalErrorException();
        }
    }

    /**
     * Returns session list
     * @return JSON array of sessions info
     */
    @RestMapping("/find_all")
    public List<IWCSCallAgentFilter> findAll() {
        log.info("handleRequest find_all");
        try {
            return nodeApi.getWCSCallAgents();
        } catch(Throwable e) {
            if(log.isDebugEnabled()) {
                log.debug("find_all, got exception", e);
            }
            // processRemoteException always throws, so after a failure control never reaches the
            // return below; that line exists only because the compiler cannot see this.
            processRemoteException(e, "NO API AGENTS FOUND");
        }
        return null;
    }

    /**
     * Terminates session
     * @param params parameters list
     */
    @RestMapping("/terminate")
    public void terminate(Map<String, Object> params) {
        log.info("handleRequest terminate params:" + params);
        Connection agent = objectMapper.convertValue(params, Connection.class);

        try {
            nodeApi.terminateWCSCallAgent(agent);
        } catch(Throwable e) {
            if(log.isDebugEnabled()) {
                log.debug("terminate, got exception", e);
            }
            // A missing call, sound file or stream becomes NotFoundException with the text NOT
            // FOUND; any other failure becomes InternalErrorException.
            processRemoteException(e, "NOT FOUND");
        }
    }

    /**
     * Совершить звонок
     * @param params параметры звонка
     */
    @RestMapping("/call")
    public void call(Map<String, Object> params) {
        log.info("handleRequest call params:" + params);
        Call call = objectMapper.convertValue(params, Call.class);

        try {
            nodeApi.callWCSCallAgent(call);
        } catch(Throwable e) {
            if(log.isDebugEnabled()) {
                log.debug("call, got exception", e);
            }
            processRemoteException(e, "NOT FOUND");
        }
    }

    /**
     * Повесить трубку
     * @param params параметры звонка
     */
    @RestMapping("/hangup")
    public void hangup(Map<String, Object> params) {
        log.info("handleRequest call params:" + params);
        // Uses the same Call conversion as the call endpoint, so both accept the same parameter
        // shape.
        Call call = objectMapper.convertValue(params, Call.class);

        try {
            nodeApi.hangupWCSCallAgent(call);
        } catch(Throwable e) {
            if(log.isDebugEnabled()) {
                log.debug("hangup, got exception", e);
            }
            processRemoteException(e, "NOT FOUND");
        }
    }

    /**
     * Задать профиль сбора метрик
     * @param params список настроек профиля
     * @deprecated use profile endpoint
     */
    @Deprecated
    @RestMapping("/metric_config")
    public void metricConfig(Object params) {
        log.info("handleRequest call params:" + params);
        // The anonymous TypeReference subclass keeps the generic element type, so each array
        // element is bound to ServerConfigDto rather than left as a plain map.
        List<ServerConfigDto> list = objectMapper.convertValue(params, new TypeReference<List<ServerConfigDto>>() {});
        // Each legacy entry becomes one ProfileDto, in the same order; only rate, rules and
        // metrics are carried across.
        List<ProfileDto> newList = list.stream()
                .map(c -> {
                    ProfileDto profileDto = new ProfileDto();
                    profileDto.setRate(c.getRate());
                    // Rules stay unset when the entry has none; otherwise each filterType id is
                    // resolved through ProfileRuleType.getById, paired with its filterValue and
                    // collected into a set.
                    if (c.getRules() != null) {
                        profileDto.setRules(c.getRules().stream()
                                .map(r -> {
                                    ProfileRuleDto ruleDto = new ProfileRuleDto();
                                    ruleDto.setType(ProfileRuleType.getById(r.getFilterType()));
                                    ruleDto.setValue(r.getFilterValue());
                                    return ruleDto;
                                }).collect(Collectors.toSet()));
                    }
                    if (c.getMetrics() != null) {
                        profileDto.setMetrics(c.getMetrics().stream()
                                .map(m -> {
                                    // valueOf accepts only an exact constant name; any other name
                                    // throws, is logged and becomes null, which the filter drops.
                                    // Example: a valid name plus a misspelled one yields a
                                    // one-element metric set, and the request still succeeds.
                                    try {
                                        return MetricType.valueOf(m);
                                    } catch (Throwable e) {
                                        log.error(e.getMessage(), e);
                                        return null;
                                    }
                                })
                                .filter( Objects::nonNull )
                                .collect(Collectors.toSet()));
                    }
                    return profileDto;
                })
                .collect(Collectors.toList());
        // Ends in the same sampler call that setProfiles uses, so both endpoints feed profiles
        // through one place.
        StatSamplerThread.getInstance().updateProfiles(newList);
    }

    /**
     * Задать профили сбора метрик
     * @param params список настроек профиля
     */
    @RestMapping("/profile")
    public void setProfiles(Object params) {
        log.info("handleRequest set profiles call params:" + params);
        // The body is already in ProfileDto shape here, so no per-field conversion is needed.
        List<ProfileDto> list = objectMapper.convertValue(params, new TypeReference<List<ProfileDto>>() {});
        StatSamplerThread.getInstance().updateProfiles(list);
    }

    /**
     * Maps a remote exception to a REST exception
     * @param remoteException remote exception
     * @param message message for NotFoundException
     */
    private void processRemoteException(Throwable remoteException, String message) {
        // A null throwable skips the type checks and falls through to InternalErrorException.
        if(remoteException != null) {
            if(remoteException instanceof CallNotFoundException ||
                    remoteException instanceof SoundFileNotFoundException ||
                    remoteException instanceof StreamNotFoundException) throw new NotFoundException(message);
        }

        // Reached for every other type, so the method never returns normally.
        throw new InternalErrorException();
    }
}
