/*
 * Implements the CDN manager by building a security service, routing table, transport and node
 * registry from one config, then handing stream, profile, node and ACL calls to them. Stream and
 * profile events from the host go to the node registry, which advertises them, while route queries
 * go to the routing table. calculateRoute resolves a requested name either by matching a
 * transcoding profile suffix or by building a composite route from a profile list. When neither
 * finds a route, it falls back to the plain route of the translated name. ACL changes are applied
 * here first and then advertised, and only on an origin for names without a route.
 */
package com.norvanix.cdn;

import com.norvanix.cdn.config.CDNConfig;
import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.config.ProfilesConfig;
import com.norvanix.cdn.exception.NodeNotFoundException;
import com.norvanix.cdn.exception.ProfileAlreadyExistException;
import com.norvanix.cdn.exception.ProfileDoesNotExistException;
import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.node.CDNNodes;
import com.norvanix.cdn.node.ICDNNodeStateProvider;
import com.norvanix.cdn.profile.AudioStreamProfile;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.cdn.routing.IRoute;
import com.norvanix.cdn.routing.IRoutingTable;
import com.norvanix.cdn.routing.Route;
import com.norvanix.cdn.security.CDNSecurityService;
import com.norvanix.cdn.security.ICDNSecurityListener;
import com.norvanix.cdn.stream.IStream;
import com.norvanix.cdn.stream.IStreamStorage;
import com.norvanix.cdn.stream.StreamNameTranslator;
import com.norvanix.cdn.transport.CDNTransport;
import com.norvanix.cdn.transport.ICDNTransport;
import com.norvanix.cdn.util.CDNResolveService;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class, common entry point for CDN calls
 */
class CDNManager implements ICDNManager {
    private static final Logger log = LoggerFactory.getLogger(CDNManager.class);
    /**
     * When set, a request with origin transcoding prohibited that would not shrink the picture
     * gets a route with an empty node and the requested profile, instead of a pass-through route
     * to the source.
     */
    private final boolean strictTranscodingThrowsException;
    private final CDNSecurityService securityService;
    private final IRoutingTable routing;
    private final ICDNTransport transport;
    private final CDNNodes nodes;
    /**
     * Maps incoming stream names to the names used as routing and ACL keys; built from the HLS ABR
     * suffix in config.
     */
    private final StreamNameTranslator translator;

    CDNManager(CDNConfig config, IStreamStorage streamStorage, ICDNNodeStateProvider stateProvider, ICDNSecurityListener securityCallback, ICDNStreamsListener streamsCallback) {
        // One resolver instance is shared by transport and node registry, so both resolve node
        // identities the same way.
        CDNResolveService nodeIdentityResolver = new CDNResolveService(config.isResolveNodeIp());
        securityService = new CDNSecurityService(config.getAllowedIps(), securityCallback);
        routing = IRoutingTable.createRoutingTable(
        		config.isOriginAllowedToTranscode(), 
        		config.isUseGroupForOriginTranscoderRelation(),
        		config.getTranscodersForNewConnectionsCacheExpireMillis(),
        		streamsCallback, 
        		config.getGroups(), 
        		config.getControllerRequestTimeout(),
        		config.getControllerResponseCacheExpire());
        transport = new CDNTransport(config, nodeIdentityResolver, securityService);
        nodes = new CDNNodes(transport,
                streamStorage,
                routing,
                stateProvider,
                config.getRole(),
                config.getGroups(),
                config.getPointOfEntry(),
                config.getAddress().getHostName(),
                config.getNodesAuditorInterval(),
                config.getRouteRefreshInterval(),
                config.getStateRefreshInterval(),
                config.getCdnNodesTimeout(),
                nodeIdentityResolver,
                securityService,
                config.isOriginToOriginRoutePropagation(),
                config.isUseGroupForOriginTranscoderRelation(),
                config.getVersionRefreshInterval(),
                config.getAclRefreshInterval(),
                config.getGroupRefreshInterval(), 
                config.getRoleRefreshInterval());

        // The routing table needs the controller handle that exists only once CDNNodes is built,
        // so this wiring must follow its construction.
        routing.setCDNControllerHandle(nodes.getControllerHandle());
        strictTranscodingThrowsException = config.isStrictTranscodingThrowsException();
        translator = new StreamNameTranslator(config.getHlsAbrSuffix());
        // Transport is initialised last, after routing, nodes and translator all exist.
        transport.init(config);
    }

    @Override
    public String getRoute(String streamName) {
        // Looks up the exact name with no translation and returns its node, or null when the
        // routing table has no route.
        if (routing.getRoute(streamName) != null) {
            return routing.getRoute(streamName).getNode();
        }
        return null;
    }
    
    /**
     * Checks if route exists
     * @param originalStreamName
     * @param translatedStreamName used for routing
     * @param profile
     * @return route or null if route does not exist
     * @throws TranscoderUnavailableException 
     */
    private IRoute getBestRouteWrapper(String originalStreamName, String translatedStreamName, Profile profile) throws TranscoderUnavailableException {
        // A plain route for the source name must exist before a profile-aware best route is asked
        // for; the result keeps the requested name as original and the source name for routing.
        if (getRoute(translatedStreamName) == null) {
            if (log.isDebugEnabled()) {
                log.debug("No routes for original stream " + originalStreamName);
            }
            return null;
        }
        Route route = routing.getBestRoute(translatedStreamName, profile);
        if (route != null) {
            return IRoute.createRoute(originalStreamName, translatedStreamName, route.getNode(), profile);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("No routes for stream name " + translatedStreamName);
            }
            return null;
        }
    }

    @Override
    public IRoute calculateRoute(String streamName, VideoStreamProfileList videoStreamProfileList, boolean originTranscodingProhibited) throws TranscoderUnavailableException {
        // Profile-suffix matching is used when no profile list is given or this node is a
        // transcoder; otherwise a composite route is built from the list.
        if (videoStreamProfileList == null || videoStreamProfileList.isEmpty() || nodes.getRole().equals(CDNRole.TRANSCODER)) {
            Map.Entry<String, Profile> profileEntry = ProfilesConfig.getInstance().match(streamName);
            if (profileEntry != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Found profile for stream " + streamName + " profile " + profileEntry.getKey() + "\n\t" + profileEntry.getValue());
                }
                // The source name is everything before the first occurrence of the matched profile
                // key, e.g. "cam1_720p" matched by key "_720p" gives "cam1".
                String originalStreamName = streamName.substring(0, streamName.indexOf(profileEntry.getKey()));
                IRoute ret = null;
                if (originTranscodingProhibited) {
                    IStreamProfile streamProfile = getStreamProfile(originalStreamName);
                    if (streamProfile == null) {
                        ret = IRoute.createRoute(streamName, originalStreamName, "", profileEntry.getValue());
                    } else {
                        // Heights default to -1 when a profile has no video, so a source without
                        // video is treated as not taller than the target.
                        int sourceHeight = (streamProfile.getVideo() != null) ? streamProfile.getVideo().getHeight() : -1;
                        int targetHeight = (profileEntry.getValue().getVideo() != null) ? profileEntry.getValue().getVideo().getHeight() : -1;
                        // Transcoding is routed only when it shrinks the picture: a 720 source
                        // with a 1080 target takes this branch and gets either an empty-node
                        // profiled route (strict) or the untouched source from its own node with
                        // no profile.
                        if (sourceHeight <= targetHeight) {
                            if (strictTranscodingThrowsException) {
                                return IRoute.createRoute(streamName, originalStreamName, "", profileEntry.getValue());
                            } else {
                                ret = IRoute.createRoute(streamName, originalStreamName, getRoute(originalStreamName), null);
                            }
                        } else {
                            ret = getBestRouteWrapper(streamName, originalStreamName, profileEntry.getValue());
                        }
                    }
                } else {
                    ret = getBestRouteWrapper(streamName, originalStreamName, profileEntry.getValue());
                }
                // A null result falls through to the plain route lookup at the end.
                if (ret != null) {
                    return ret;
                }
            }
        } else {
            String translatedStreamName = translator.translate(streamName);
            Route route = routing.getBestCompositeRoute(translatedStreamName, videoStreamProfileList);
            if (route != null) {
                AudioStreamProfile audio = null;
                // The first profile in config iteration order that carries audio is attached as an
                // audio-only profile; without one, the route carries no profile.
                for (IStreamProfile p : ProfilesConfig.getInstance().getProfiles().values()) {
                    if (p.getAudio() != null) {
                        audio = p.getAudio();
                        break;
                    }
                }
                Profile profile = null;
                if (audio != null) {
                    profile = new Profile();
                    profile.setAudio(audio);
                }
                return IRoute.createRoute(streamName, translatedStreamName, route.getNode(), profile);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("No routes for stream name " + streamName + " translated name " + translatedStreamName);
                }
            }
        }
        // Fallback for every unmatched case: the translated name's own route node, which may be
        // null, with no profile.
        String translatedStreamName = translator.translate(streamName);
        return IRoute.createRoute(streamName, translatedStreamName, getRoute(translatedStreamName), null);
    }

    @Override
    public void onStreamAvailable(IStream stream) {
        nodes.advertiseRoute(stream);
    }

    @Override
    public void onStreamUnavailable(IStream stream) {
        nodes.deleteRoute(stream);
        // An empty next hop also drops the stream's access list.
        if ("".equals(stream.getNextHop())) {
            securityService.removeList(stream.getName());
        }
    }

    @Override
    public void onProfileAvailable(IStream stream, IComponentStreamProfile profile) {
        nodes.advertiseProfile(stream, profile);
    }

    @Override
    public void onProfileUnavailable(IStream stream, IComponentStreamProfile profile) {
        nodes.deleteProfile(stream, profile);
    }

    @Override
    public List<ICDNNodeInfo> getNodes() {
        return nodes.getNodes();
    }

    @Override
    public void removeNode(String name) throws NodeNotFoundException {
        // Throws when the registry reports that no node of that name was removed.
        if (!nodes.removeNode(name)) {
            throw new NodeNotFoundException("Node " + name + " not found");
        }
    }

    @Override
    public Map<String, String> getRoutes() {
        return routing.getRoutes();
    }

    @Override
    public Map<String, String> getRedundantTranscodings() {
        return routing.getRedundantTranscodings();
    }

    @Override
    public Map<String, List<String>> getStreamRoutes(String streamName) {
        // Profiled names report the transcoding routes of their source stream; otherwise a known
        // route yields a one-entry map of that node to an empty list, and an unknown name yields
        // null.
        Map.Entry<String, Profile> profileEntry = ProfilesConfig.getInstance().match(streamName);
        if (profileEntry != null) {
            String originalStreamName = streamName.substring(0, streamName.indexOf(profileEntry.getKey()));
            return routing.getStreamRoutes(originalStreamName, profileEntry.getValue());
        }
        String originRoute = getRoute(streamName);
        if (originRoute != null) {
            Map<String, List<String>> ret = new LinkedHashMap<>();
            ret.put(originRoute, new ArrayList<>());
            return ret;
        }
        return null;
    }

    @Override
    public Set<String> getAclEntries(String streamName) {
        return securityService.getAclEntries(streamName);
    }

    @Override
    public boolean allowedToPlay(String streamName, String domainAndLogin) {
        // ACL checks use the translated name, the same form calculateRoute uses for routing.
        String translatedStreamName = translator.translate(streamName);
        return securityService.allowedToPlay(translatedStreamName, domainAndLogin);
    }

    @Override
    public boolean addACLEntries(String name, Set<String> entries) {
        if (!aclExternalChangesAllowed(name)) {
            return false;
        }
        // Entries are stored locally, tagged with this node's self identity, before they are
        // advertised to other nodes.
        securityService.addToList(name, nodes.getSelf(), entries.toArray(new String[0]));
        nodes.advertiseAccessListNewEntries(name, entries);
        return true;
    }

    @Override
    public boolean removeACLEntries(String name, Set<String> entries) {
        if (!aclExternalChangesAllowed(name)) {
            return false;
        }
        // Removal is advertised only when the local list actually changed.
        if (securityService.removeFromList(name, entries.toArray(new String[0]))) {
            nodes.advertiseAccessListDeleteEntries(name, entries);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeACL(String name) {
        if (!aclExternalChangesAllowed(name)) {
            return false;
        }
        // Whole lists follow the same rule: advertised only if one was removed here.
        if (securityService.removeList(name)) {
            nodes.advertiseAccessListRemoved(name);
            return true;
        }
        return false;
    }

    @Override
    public String getAclNodeId() {
        return securityService.getAclMasterId();
    }

    @Override
    public Map<String, IStreamProfile> getProfiles() {
        // Profiles live in the ProfilesConfig singleton, so these reads and edits are shared with
        // every other caller of getInstance.
        return ProfilesConfig.getInstance().getProfiles();
    }

    @Override
    public void addProfile(String name, IStreamProfile profile) throws ProfileAlreadyExistException {
        ProfilesConfig.getInstance().add(name, profile);
    }

    @Override
    public void removeProfile(String name) throws ProfileDoesNotExistException {
        ProfilesConfig.getInstance().remove(name);
    }

    @Override
    public void modifyProfile(String name, IStreamProfile profile) throws ProfileDoesNotExistException {
        ProfilesConfig.getInstance().modify(name, profile);
    }
    
    @Override
    public IStreamProfile getStreamProfile(String streamName) {
        String translatedStreamName = translator.translate(streamName);
        Route route = routing.getRoute(translatedStreamName);
        // Never returns null: without a route or route profiles the result is an empty Profile,
        // and if several video or audio components are listed, the last of each kind wins.
        Profile profile = new Profile();
        if ((route != null) && (route.getProfiles() != null)) {
        	for (IComponentStreamProfile csp : route.getProfiles()) {
                if (csp instanceof VideoStreamProfile) {
                    profile.setVideo((VideoStreamProfile) csp);
                } else if (csp instanceof AudioStreamProfile) {
                    profile.setAudio((AudioStreamProfile) csp);
                }
            }
        }
        return profile;
    }

    @Override
    public void resetInboundConnection(String id) throws NodeNotFoundException {
        nodes.resetInboundConnection(id);
    }

    @Override
    public void resetOutboundConnection(String id) throws NodeNotFoundException {
        nodes.resetOutboundConnection(id);
    }

    private boolean aclExternalChangesAllowed(String name) {
        // External ACL changes are accepted only on an origin and only for names that have no
        // route in the routing table.
        return nodes.getRole().equals(CDNRole.ORIGIN) && routing.getRoute(name) == null;
    }

}
