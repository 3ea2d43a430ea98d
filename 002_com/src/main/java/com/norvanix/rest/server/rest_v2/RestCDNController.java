/*
 * Serves CDN administration requests under /rest-api/cdn: listing nodes, routes and node state,
 * changing node state, resetting connections, editing stream access lists, managing streaming
 * profiles and reading connection-quality stats. Each handler reads named entries from the
 * parameter map and rejects a missing required one with IllegalArgumentsException. It then calls
 * the node API and maps its exceptions, or empty, null or false results, to NotFoundException,
 * ConflictException or InternalErrorException. Profile bodies are bound with a shared Jackson
 * mapper that ignores unknown fields and annotations. The modify path also passes the profile
 * through filterProfileContent, which turns zero values and empty codecs into null before the node
 * API sees them.
 */
package com.norvanix.rest.server.rest_v2;

import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.cdn.exception.NodeNotFoundException;
import com.norvanix.cdn.exception.ProfileAlreadyExistException;
import com.norvanix.cdn.exception.ProfileDoesNotExistException;
import com.norvanix.cdn.exception.ProfileInUseException;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.profile.AudioStreamProfile;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.InternalErrorException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.operations.exception.AgentNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.http.stats.StatsFormatter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping("/rest-api/cdn")
public class RestCDNController {
    private static Logger log = LoggerFactory.getLogger(RestCDNController.class);
    /**
     * Shared by all handlers and configured once in the static block before first use.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Taken from Server at construction; every request handled by this controller goes to that one
     * instance.
     */
    private final NodeApi nodeApi = Server.getNodeApi();

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        // Unknown keys in a profile body are ignored instead of failing conversion, so extra
        // client fields do not by themselves produce Bad profile parameters.
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // With annotations off in both directions, Jackson binds the profile classes through their
        // plain getters and setters and ignores any Jackson annotations on them.
        objectMapper.configure(DeserializationConfig.Feature.USE_ANNOTATIONS, false);
        objectMapper.configure(SerializationConfig.Feature.USE_ANNOTATIONS, false);
    }

    /**
     * Returns CDN nodes
     * @return JSON array (list of CDN nodes)
     */
    @RestMapping("/show_nodes")
    public List<ICDNNodeInfo> showNodes() {
        // No logging or exception mapping here; whatever the node API throws leaves this method
        // unchanged.
        return nodeApi.getCDNNodes();
    }

    /**
     * <p>Удаляет CDN ноду из списка</p>
     * <p>Нельзя удалять активную ноду</p>
     * @param params nodeId
     */
    @RestMapping("/remove_node")
    public void removeNode(Map<String, String> params) {
        log.info("handleRequest /rest-api/cdn/remove_node");

        String nodeId = params.get("nodeId");
        if(nodeId == null) {
            throw new IllegalArgumentsException("nodeId can't be null");
        }
        try {
            List<ICDNNodeInfo> list = nodeApi.getCDNNodes();
            // The node is found in the full node list by exact id; if none matches,
            // NodeNotFoundException is thrown here and the catch below turns it into
            // NotFoundException, as it does if removeCDNNode throws it.
            ICDNNodeInfo node = list.stream().filter(n -> n.getId().equals(nodeId)).findAny()
                    .orElseThrow(() -> new NodeNotFoundException("Node " + nodeId + " not found"));
            // The state check runs before removal, so a node whose global state is the string
            // ACTIVE is rejected and stays in the list.
            if(node.getGlobalState().equals("ACTIVE")) {
                throw new IllegalArgumentsException("Active node can't be removed");
            }
            nodeApi.removeCDNNode(nodeId);
        } catch(NodeNotFoundException e) {
            throw new NotFoundException(e.getMessage());
        }
    }

    /**
     * Сбрасывает входящее соединение
     * @param params nodeId
     */
    @RestMapping("/connection/reset_inbound")
    public void resetInboundConnection(Map<String, String> params) {
        log.info("handleRequest /rest-api/cdn/connection/reset_inbound");

        String nodeId = params.get("nodeId");
        if(nodeId == null) {
            throw new IllegalArgumentsException("nodeId can't be null");
        }
        try {
            // An id the node API does not know surfaces as NodeNotFoundException and reaches the
            // client as NotFoundException with the same message.
            nodeApi.resetInboundConnection(nodeId);
        } catch(NodeNotFoundException e) {
            throw new NotFoundException(e.getMessage());
        }

    }

    /**
     * Сбрасывает исходящее соединение(ноды)<br>
     * nodeId - идентификатор ноды
     * @param params nodeId
     */
    @RestMapping("/connection/reset_outbound")
    public void resetOutboundConnection(Map<String, String> params) {
        log.info("handleRequest /rest-api/cdn/connection/reset_outbound");
        String nodeId = params.get("nodeId");
        if(nodeId == null) {
            throw new IllegalArgumentsException("nodeId can't be null");
        }
        try {
            nodeApi.resetOutboundConnection(nodeId);
        } catch(NodeNotFoundException e) {
            throw new NotFoundException(e.getMessage());
        }
    }

    /**
     * Меняет состояние ноды в кластере
     * @param params state
     */
    @RestMapping("/enforce_state")
    public void enforceCDNNodeState(Map<String, String> params) {
        log.info("handleRequest /rest-api/cdn/enforce_state");
        String stateName = params.get("state");
        // A missing state parameter is not an error: null is passed straight to the node API and
        // the handler returns.
        if (stateName == null) {
            nodeApi.enforceCDNNodeState(null);
            return;
        }
        CDNNodeState state;
        try {
            // The name is upper-cased before the enum lookup, so a lowercase request resolves like
            // its upper-case form; a name with no matching constant becomes
            // IllegalArgumentsException carrying the name.
            state = CDNNodeState.valueOf(stateName.toUpperCase());
        } catch (Exception e) {
            throw new IllegalArgumentsException("invalid state " + stateName);
        }
        nodeApi.enforceCDNNodeState(state);
    }

    /**
     * Возвращает состояние ноды
     * @return состояние ноды
     */
    @RestMapping("/show_state")
    public String showNodeState() {
        log.info("handleRequest /rest-api/cdn/show_state");
        // The state goes back as its toString text, not as a JSON object.
        return nodeApi.getCDNNodeState().toString();
    }

    /**
     * Возвращает информацию о роутах
     * @return информация о роутах
     */
    @RestMapping("/show_routes")
    public Map<String, String> showRoutes() {
        log.info("handleRequest /rest-api/cdn/show_routes");

        Map<String, String> routeInfo = nodeApi.getCDNRoutes();

        // Null and empty route maps are treated alike, so clients never receive an empty object,
        // only NotFoundException.
        if(routeInfo == null || routeInfo.isEmpty()) {
            throw new NotFoundException("No routes");
        } else {
            return routeInfo;
        }
    }

    /**
     * Возвращает информацию о лишних транскодингах (если такие есть)
     * @return информация о лишних транскодингах
     */
    @RestMapping("/show_redundant_transcodings")
    public Map<String, String> showRedundantTranscodings() {
        log.info("handleRequest /rest-api/cdn/show_redundant_transcodings");

        Map<String, String> routeInfo = nodeApi.getCDNRedundantTranscodings();

        // Same rule as show_routes: when no redundant transcodings are found, the result is
        // NotFoundException, not an empty map.
        if(routeInfo == null || routeInfo.isEmpty()) {
            throw new NotFoundException("No redundant transcoding detected");
        } else {
            return routeInfo;
        }
    }

    /**
     * Возвращает информацию о роутах для указанного стрима
     * @return информация о роутах для указанного стрима
     */
    @RestMapping("/stream/show_routes")
    public Map<String, List<String>> showRoutes(Map<String, String> params) {
        log.info("handleRequest /rest-api/cdn/show_stream_routes");

        String streamName = params.get("streamName");
        if(streamName == null) {
            throw new IllegalArgumentsException("streamName can't be null");
        }

        Map<String, List<String>> routeInfo = nodeApi.getCDNStreamRoutes(streamName);

        if(routeInfo == null || routeInfo.isEmpty()) {
            throw new NotFoundException("No routes for stream " + streamName);
        } else {
            // The guard avoids building the map's string form when debug logging is off.
            if(log.isDebugEnabled()) {
                log.debug(routeInfo.toString());
            }
            return routeInfo;
        }

    }

    /**
     * Добавляет записи в ACL
     * @param params name - имя ACL, keys - массив добавляемых в ACL записей
     */
    @RestMapping("/stream/access_list/add")
    public void addAclAntries(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/access_list/add");
        Object nameO = params.get("name");
        if(nameO == null) {
            throw new IllegalArgumentsException("Name can't be null");
        }
        // A JSON string arrives in the parsed body as a String and a JSON array as a List, which
        // is what this cast and the keys cast below expect.
        String name = (String)nameO;
        Object keysO = params.get("keys");
        if(keysO == null) {
            throw new IllegalArgumentsException("Keys can't be null");
        }
        @SuppressWarnings("unchecked")
        List<String> keys = (List<String>)keysO;

        try {
            // Keys are copied into a HashSet, so [a, a, b] is sent as {a, b}. A false result is
            // reported as an edge-server refusal, while an unknown stream arrives as
            // StreamNotFoundException and becomes NotFoundException.
            if(!nodeApi.addCDNAclEntries(name, new HashSet<>(keys))) {
                throw new IllegalArgumentsException("ACL cannot be changed at edge server");
            }
        } catch(StreamNotFoundException e) {
            throw new NotFoundException("Stream not found");
        }

    }

    /**
     * Удаляет записи в ACL
     * @param params name - имя ACL, keys - массив удаляемых в ACL записей
     */
    @RestMapping("/stream/access_list/remove")
    public void removeAclAntries(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/access_list/remove");
        Object nameO = params.get("name");
        if(nameO == null) {
            throw new IllegalArgumentsException("Name can't be null");
        }
        String name = (String)nameO;
        Object keysO = params.get("keys");
        if(keysO == null) {
            throw new IllegalArgumentsException("Keys can't be null");
        }
        @SuppressWarnings("unchecked")
        List<String> keys = (List<String>)keysO;

        // Here a false result is reported as the ACL being absent, unlike add, where false means
        // the node refused the change.
        if(!nodeApi.removeCDNAclEntries(name, new HashSet<>(keys))) {
            throw new NotFoundException("ACL " + name + " not found");
        }

    }

    /**
     * Удаляет ACL вместе со всеми записями внутри
     * @param params name - имя ACL
     */
    @RestMapping("/stream/access_list/delete")
    public void removeAcl(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/access_list/delete");
        Object nameO = params.get("name");
        if(nameO == null) {
            throw new IllegalArgumentsException("Name can't be null");
        }
        String name = (String)nameO;

        // Deletes the ACL with all its entries; false from the node API is reported as the ACL not
        // existing.
        if(!nodeApi.removeCDNAcl(name)) {
            throw new NotFoundException("ACL " + name + " not found");
        }

    }

    /**
     * Возвращает содержимое ACL
     * @param params name - имя ACL
     * @return Массив записей ACL
     */
    @RestMapping("/stream/access_list/print")
    public Set<String> printAcl(Map<String, Object> params) {
        log.info("handleRequest /rest-api/stream/access_list/print");
        Object nameO = params.get("name");
        if(nameO == null) {
            throw new IllegalArgumentsException("Name can't be null");
        }
        String name = (String)nameO;

        Set<String> acl = nodeApi.getAclEntries(name);

        // Only null counts as missing; an existing ACL with no entries comes back as an empty
        // array.
        if(acl == null) {
            throw new NotFoundException("ACL " + name + " not found");
        }

        return acl;
    }

    /**
     * Возвращает все доступные CDN профили стриминга
     * @return профили стриминга
     */
    @RestMapping("/profile/print")
    public Map<String, IStreamProfile> printProfiles() {
        log.info("handleRequest /rest-api/cdn/profile/print");
        return nodeApi.getCDNProfiles();
    }

    /**
     * Добавляет профиль стриминга
     * @param params name - имя профиля, profile - содержимое профиля
     */
    @RestMapping("/profile/add")
    public void addProfile(Map<String, Object> params) {
        log.info("handleRequest /rest-api/cdn/profile/add");
        Object nameO = params.get("name");
        if(nameO == null) {
            throw new IllegalArgumentsException("Name can't be null");
        }
        String name = (String)nameO;
        Object profileO = params.get("profile");
        if(profileO == null) {
            throw new IllegalArgumentsException("Profile can't be null");
        }
        IStreamProfile profile;
        try {
            // convertValue reports a body that cannot be bound to Profile as
            // IllegalArgumentException, which becomes a client error here; unknown keys alone do
            // not trigger it because of the mapper settings.
            profile = objectMapper.convertValue(profileO, Profile.class);
        } catch(IllegalArgumentException ex) {
            throw new IllegalArgumentsException("Bad profile parameters");
        }
        // At least one of the two sections is required: a body with only an audio section passes,
        // an empty object does not.
        if(profile.getAudio() == null && profile.getVideo() == null) {
            throw new IllegalArgumentsException("Profile must contain audio or video");
        }

        try {
            nodeApi.addCDNProfile(name, profile);
        } catch(Throwable e) {
            // The remote exception's own message is reused, so a duplicate name reaches the client
            // as ConflictException with the node's text.
            processRemoteException(e, e.getMessage());
        }
    }

    /**
     * Modify streaming profile
     * @param params name - profile name, profile - profile content
     */
    @RestMapping("/profile/modify")
    public void modifyProfile(Map<String, Object> params) {
        log.info("handleRequest /rest-api/cdn/profile/modify");
        Object nameO = params.get("name");
        if(nameO == null) {
            throw new IllegalArgumentsException("Name can't be null");
        }
        String name = (String)nameO;
        Object profileO = params.get("profile");
        if(profileO == null) {
            throw new IllegalArgumentsException("Profile can't be null");
        }
        IStreamProfile profile;
        try {
            profile = objectMapper.convertValue(profileO, Profile.class);
        } catch(IllegalArgumentException ex) {
            throw new IllegalArgumentsException("Bad profile parameters");
        }
        if(profile.getAudio() == null && profile.getVideo() == null) {
            throw new IllegalArgumentsException("Profile must contain audio or video");
        }
        // Runs after the audio/video check, so a section holding only zeros still counts as
        // present even though its fields end up null.
        filterProfileContent(profile);
        try {
            // Receives the same profile object that filterProfileContent just changed, with zeros
            // and empty codecs already nulled.
            nodeApi.modifyCDNProfile(name, profile);
        } catch(Throwable e) {
            processRemoteException(e, e.getMessage());
        }
    }

    /**
     * Удаляет профиль стриминга
     * @param params имя профиля стриминга
     */
    @RestMapping("/profile/remove")
    public void removeProfile(Map<String, Object> params) {
        log.info("handleRequest /rest-api/cdn/profile/remove");
        Object nameO = params.get("name");
        if(nameO == null) {
            throw new IllegalArgumentsException("Name can't be null");
        }
        String name = (String)nameO;
        try {
            // A profile still in use comes back as ProfileInUseException and becomes
            // ConflictException; a missing one becomes NotFoundException.
            nodeApi.removeCDNProfile(name);
        } catch(Throwable e) {
            processRemoteException(e, e.getMessage());
        }
    }

    /**
     * Получает статистику качества соединения к ноде
     * @param params expected property: host
     * @return информацию по качеству соединения для указанного хоста
     */
    @RestMapping("/stats/print")
    public Object printStats(Map<String, Object> params) {
        log.info("handleRequest /rest-api/cdn/stats/print");
        // The node id is read from the name key; neither it nor host is checked, so either may
        // reach the node API as null.
        String nodeId = (String)params.get("name");
        String hosts = (String)params.get("host");
        String format = (String)params.get("format");

        Map<String, ?> stats = null;

        try {
            stats = nodeApi.getCDNQualityInfo(nodeId, hosts);
        } catch(Throwable e) {
            // Only AgentNotFoundException maps to NotFoundException; any other failure becomes
            // InternalErrorException.
            if(e instanceof AgentNotFoundException) {
                throw new NotFoundException("NOT FOUND");
            } else {
                throw new InternalErrorException();
            }
        }

        // Only the exact text prometheus selects formatted output. Example: stats {h1: x} is
        // wrapped as {cdn_connection_quality: {h1: x}} and passed to StatsFormatter. Any other or
        // missing format returns the map itself.
        if (format != null && format.equals("prometheus")) {
            Map<String, Object> converted = new HashMap();
            converted.put("cdn_connection_quality", stats);
            return StatsFormatter.format(converted);
        }

        return stats;
    }

    /**
     * Always throws: ProfileDoesNotExistException becomes NotFoundException,
     * ProfileAlreadyExistException or ProfileInUseException becomes ConflictException, and
     * anything else becomes InternalErrorException, which callers rely on since they continue as
     * if it never returns.
     */
    private void processRemoteException(Throwable remoteException, String message) {
        if(remoteException instanceof ProfileDoesNotExistException) throw new NotFoundException(message);
        if(remoteException instanceof ProfileAlreadyExistException |
                remoteException instanceof ProfileInUseException) throw new ConflictException(message);
        throw new InternalErrorException();
    }

    /**
     * Audio or video settings equal to 0 and empty codecs are replaced with null
     * @param profile profile
     */
    private void filterProfileContent(IStreamProfile profile) {
        // Null is tolerated, so the method can be called on any converted profile.
        if (profile == null) {
            return;
        }
        if (profile.getAudio() != null) {
            // The section is changed in place. Example: audio {bitrate 0, rate 48000, channels 2,
            // codec ""} leaves with bitrate and codec null while rate and channels keep their
            // values.
            AudioStreamProfile audio = profile.getAudio();
            // The getters are checked for null before unboxing, so a field already null in the
            // request stays null.
            if (audio.getBitrate() != null && audio.getBitrate() == 0L) {
                audio.setBitrate(null);
            }
            if (audio.getRate() != null && audio.getRate() == 0) {
                audio.setRate(null);
            }
            if (audio.getChannels() != null && audio.getChannels() == 0) {
                audio.setChannels(null);
            }
            // equals is called on the empty string, so a missing codec stays null.
            if ("".equals(audio.getCodec())) {
                audio.setCodec(null);
            }
        }
        if (profile.getVideo() != null) {
            // Video follows the same rule: a width of 0 with a height of 720 leaves width null and
            // keeps the height.
            VideoStreamProfile video = profile.getVideo();
            if (video.getWidth() != null && video.getWidth() == 0) {
                video.setWidth(null);
            }
            if (video.getHeight() != null && video.getHeight() == 0) {
                video.setHeight(null);
            }
            if (video.getBitrate() != null && video.getBitrate() == 0L) {
                video.setBitrate(null);
            }
            if (video.getQuality() != null && video.getQuality() == 0) {
                video.setQuality(null);
            }
            if ("".equals(video.getCodec())) {
                video.setCodec(null);
            }
        }
    }
}
