/*
 * Chooses routes for a stream from the routing table's route list, its transcoder states and its
 * per-origin-group transcoder caches. Each query scans the stream's routes once. A route with an
 * empty next hop is treated as the origin proxy, and the rest are treated as transcoders filtered
 * by state and profile. The proxy's node maps through originsGroup to the group whose cache is
 * tried first when a new transcoder is needed, and then the configured CDN groups are tried in
 * list order. getBestRoute and getNextAvailableTranscoder are synchronized on the picker, so calls
 * to these two methods run one at a time.
 */
package com.norvanix.cdn.routing;

import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.profile.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OriginTranscoderGroupBasedRoutePicker extends AbstractRoutePicker {
    private static final Logger log = LoggerFactory.getLogger(OriginTranscoderGroupBasedRoutePicker.class);

    /**
     * CDN group names in priority order. They are used when a caller gives no groups, and after
     * the origin's group yields nothing.
     */
    private final List<String> cdnGroups;

    OriginTranscoderGroupBasedRoutePicker(AbstractRoutingTable routingTable, List<String> cdnGroups) {
        super(routingTable);
        this.cdnGroups = cdnGroups;
    }

    /**
     * <p>Routes priority: <ol>
     * <li>Proxy with requested profile</li><li>Transcoder with requested profile</li><li>Any transcoder</li>
     * <li>New transcoder from origin's group</li><li>New transcoder from CDN groups</li><li>Proxy</li>
     * </ol></p>
     * <p>Route to a PASSIVE transcoder is never picked; a GROUP_CONNECTIONS_ALLOWED transcoder is picked only if it has requested profile</p>
     */
    @Override
    public synchronized Route getBestRoute(String name, Profile profile) throws TranscoderUnavailableException {
        // The loop keeps the last route with an empty next hop as the proxy, and the first
        // qualifying transcoder for each of the two other slots.
        Route originGroupProxyRoute = null;
        String originGroup = null;
        Route groupRoute = null;
        Route streamRoute = null;
        List<Route> streamRoutes = routingTable.getRouteGroup(name);
        if (streamRoutes.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("No routes found for name " + name);
            }
            return null;
        }
        for (Route route : streamRoutes) {
            // An empty next hop marks the origin proxy route. Its node's group is looked up now
            // for the new-transcoder step.
            if (route.getNextHop().equals("")) {
                originGroupProxyRoute = route;
                originGroup = routingTable.originsGroup.get(route.getNode());
            } else {
                // A transcoder with no recorded state is never chosen.
                CDNNodeState transcoderState = routingTable.transcodersState.get(route.getNode());
                // Once a profile match is chosen, later profile matches fall to the else branch
                // and may become streamRoute. While groupRoute is still null, a profile match
                // whose state rules it out is not considered for streamRoute either.
                if (route.hasJointProfile(profile) && groupRoute == null) {
                    if (transcoderState != null && !CDNNodeState.PASSIVE.equals(transcoderState)) {
                        groupRoute = route;
                    }
                } else if (transcoderState != null && !CDNNodeState.PASSIVE.equals(transcoderState)
                        && !CDNNodeState.GROUP_CONNECTIONS_ALLOWED.equals(transcoderState)
                        && streamRoute == null) {
                    streamRoute = route;
                }
            }
        }

        // The proxy wins only if it carries the requested profile itself. Otherwise it matters
        // only for the group lookup and as the last resort.
        if (originGroupProxyRoute != null && originGroupProxyRoute.hasJointProfile(profile)) {
            return originGroupProxyRoute;
        } else if (groupRoute != null) {
            return groupRoute;
        }
        if (streamRoute != null) {
            return streamRoute;
        } else {
            try {
                // The origin group's cache is tried only when both the proxy and its group are
                // known; otherwise only CDN groups are tried.
                if (originGroupProxyRoute != null && originGroup != null) {
                    TranscodersForNewConnections groupTranscodersForNewConnections = routingTable.groupTranscodersAvailableForNewConnections.get(originGroup);
                    if (groupTranscodersForNewConnections != null) {
                        // getNext may throw when the group has no free transcoder; CDN groups are
                        // tried next.
                        try {
                            return new Route(groupTranscodersForNewConnections.getNext(name), 0);
                        } catch (Exception e) {
                            log.warn("No Available transcoders left in origin's group");
                        }
                    }
                } else {
                    log.info("Proxy group unknown " + (originGroupProxyRoute != null ? originGroupProxyRoute.getNode() : ", proxy null"));
                }
                // Also reached when the origin group has no cache or its getNext failed. It throws
                // when no CDN group yields a transcoder.
                return getNewPrioritizedRoute(name, cdnGroups);
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to get new transcoder for stream name " + name + " profile " + profile);
                }
                // When origin transcoding is allowed, the proxy route is returned as is, which is
                // null when the stream has no proxy route.
                if (!routingTable.originAllowedToTranscode) {
                    throw new TranscoderUnavailableException("No transcoders for stream" + name + " with profile " + profile);
                } else {
                    return originGroupProxyRoute;
                }
            }
        }
    }

    /**
     * <p>Routes priority: <ol>
     * <li>Proxy with requested profile</li><li>Transcoder with requested profile</li><li>Any transcoder</li>
     * </ol></p>
     * <p>Returns null if none of these is found</p>
     * <p>Route to a PASSIVE transcoder is never picked; a GROUP_CONNECTIONS_ALLOWED transcoder is picked only if it has requested profile</p>
     */
    @Override
    public Route getBestRouteNoTranscoder(String name, Profile profile) {
        // Same scan and same first three priorities as getBestRoute, but it never asks a cache for
        // a new transcoder.
        Route groupOriginProxyRoute = null;
        String originGroup;
        Route groupRoute = null;
        Route streamRoute = null;
        List<Route> streamRoutes = routingTable.getRouteGroup(name);
        if (streamRoutes.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("No routes found for name " + name);
            }
            return null;
        }
        for (Route route : streamRoutes) {
            if (route.getNextHop().equals("")) {
                groupOriginProxyRoute = route;
                originGroup = routingTable.originsGroup.get(route.getNode());
            } else {
                CDNNodeState transcoderState = routingTable.transcodersState.get(route.getNode());
                if (route.hasJointProfile(profile) && groupRoute == null) {
                    if (transcoderState != null && !CDNNodeState.PASSIVE.equals(transcoderState)) {
                        groupRoute = route;
                    }
                } else if (transcoderState != null && !CDNNodeState.PASSIVE.equals(transcoderState)
                        && !CDNNodeState.GROUP_CONNECTIONS_ALLOWED.equals(transcoderState)
                        && streamRoute == null) {
                    streamRoute = route;
                }
            }
        }

        if (groupOriginProxyRoute != null && groupOriginProxyRoute.hasJointProfile(profile)) {
            return groupOriginProxyRoute;
        } else if (groupRoute != null) {
            return groupRoute;
        }
        if (streamRoute != null) {
            return streamRoute;
        } else {
            return null;
        }
    }

    @Override
    public synchronized String getNextAvailableTranscoder(String name, List<String> cdnGroups, String originProxy) throws TranscoderUnavailableException {
        String nextAvailableTranscoder = null;
        // The originProxy argument is used as a group-name key. When it is null, the stream's
        // group from getOriginGroup is used, and null cdnGroups falls back to the picker's
        // configured list.
        if (originProxy == null) {
            originProxy = getOriginGroup(name);
        }
        if (cdnGroups == null) {
            cdnGroups = this.cdnGroups;
        }
        // The origin's group is tried first, and a failing getNext is only logged so the CDN
        // groups get their turn. Example: if origin group G has no free transcoder and CDN groups
        // [A, B] have A busy and B yielding T, the result is T.
        TranscodersForNewConnections groupTranscodersForNewConnections = routingTable.groupTranscodersAvailableForNewConnections.get(originProxy);
        if (groupTranscodersForNewConnections != null) {
            try {
                nextAvailableTranscoder = groupTranscodersForNewConnections.getNext(name);
            } catch (Exception ex) {
                log.warn("No Available transcoders left in origin's group");
            }
        }
        if (nextAvailableTranscoder == null) {
            try {
                nextAvailableTranscoder = getNewPrioritizedRoute(name, cdnGroups).getNode();
            } catch (Exception ex) {
                log.warn("No Available transcoders left in groups " + Arrays.toString(cdnGroups.toArray()));
            }
        }
        // Reached only when both sources failed, so the caller gets either a node name or this
        // exception.
        if (nextAvailableTranscoder == null) {
            throw new TranscoderUnavailableException("Failed to find new transcoder for stream " + name);
        }
        return nextAvailableTranscoder;
    }

    /**
     * <p>Input: stream name and profile</p>
     * <p>Output: LinkedHashMap containing routes for given stream in priority order. <ol>
     * <li>Proxy with requested profile has key {@code PROXY-PROFILE}</li>
     * <li>Transcoders with requested profile have key {@code PROFILE}</li>
     * <li>Transcoders available for stream connections have key {@code STREAM}</li>
     * <li>New transcoder from origin's group or CDN groups has key {@code NEW-TRANSCODER}</li>
     * <li>Proxy has key {@code PROXY}</li>
     * </ol></p>
     * <p>Returns empty map if no routes are known for the stream, and null if no route was added to the output</p>
     */
    @Override
    public Map<String, List<String>> getStreamRoutes(String name, Profile profile) {
        if (log.isDebugEnabled()) {
            log.debug("Search stream " + name + " profile " + profile);
        }

        Route groupOriginProxyRoute = null;
        String originProxy = null;
        Route groupRoute = null;
        // streamRoutes collects every non-PASSIVE transcoder with the profile, and allRoutes every
        // transcoder that is neither PASSIVE nor GROUP_CONNECTIONS_ALLOWED. One route can be in
        // both lists, and unlike getBestRoute all matches are kept, not just the first.
        List<Route> streamRoutes = new ArrayList<>();
        List<Route> allRoutes = new ArrayList<>();
        Route nextTranscoder = null;

        List<Route> groupRoutes = routingTable.getRouteGroup(name);
        if (groupRoutes.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("No routes found for name " + name);
            }
            // An empty map means the stream is unknown. A null result at the end means the stream
            // is known but no route was listed.
            return Collections.emptyMap();
        }
        for (Route route : groupRoutes) {
            if (route.getNextHop().equals("")) {
                groupOriginProxyRoute = route;
                originProxy = routingTable.originsGroup.get(route.getNode());
            } else {
                CDNNodeState transcoderState = routingTable.transcodersState.get(route.getNode());
                if (route.hasJointProfile(profile) && transcoderState != null && !CDNNodeState.PASSIVE.equals(transcoderState)) {
                    streamRoutes.add(route);
                }
                if (transcoderState != null && !CDNNodeState.PASSIVE.equals(transcoderState) && !CDNNodeState.GROUP_CONNECTIONS_ALLOWED.equals(transcoderState)) {
                    allRoutes.add(route);
                }
            }
        }

        if (groupOriginProxyRoute != null && groupOriginProxyRoute.hasJointProfile(profile)) {
            groupRoute = groupOriginProxyRoute;
        }

        try {
            if (groupOriginProxyRoute != null && originProxy != null) {
                TranscodersForNewConnections groupTranscodersForNewConnections = routingTable.groupTranscodersAvailableForNewConnections.get(originProxy);
                if (groupTranscodersForNewConnections != null) {
                    try {
                        // The candidate new transcoder comes from the origin's group first, then
                        // from the CDN groups. If both fail, nextTranscoder stays null and the
                        // NEW-TRANSCODER entry is left out.
                        Route ret = new Route(groupTranscodersForNewConnections.getNext(name), 0);
                        nextTranscoder = ret;
                    } catch (Exception e) {
                        log.warn("No Available transcoders left in origin's group");
                    }
                }
            }
            if (nextTranscoder == null) {
                nextTranscoder = getNewPrioritizedRoute(name, cdnGroups);
            }
            // The new transcoder's route gets an empty profile list before it is written out.
            nextTranscoder.setProfiles(Collections.synchronizedList(new ArrayList<>()));
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to get (peek) new transcoder for stream name " + name + " profile " + profile);
            }
        }

        //////////// out ///////////////////

        LinkedHashMap<String, List<String>> streamRoutesOut = new LinkedHashMap<>();
        // This entry comes first and is not a route, which is why the result needs more than one
        // entry to be returned.
        addRequestedProfileToStreamRoutesOutput(streamRoutesOut, profile);

        if (groupRoute != null) {
            addRouteToStreamRoutesOutput(streamRoutesOut, groupRoute, "PROXY-PROFILE");
        }

        if (!streamRoutes.isEmpty()) {
            for (Route route : streamRoutes) {
                addRouteToStreamRoutesOutput(streamRoutesOut, route, "PROFILE");
            }
        }

        if (!allRoutes.isEmpty()) {
            for (Route route : allRoutes) {
                addRouteToStreamRoutesOutput(streamRoutesOut, route, "STREAM");
            }
        }

        if (nextTranscoder != null) {
            addRouteToStreamRoutesOutput(streamRoutesOut, nextTranscoder, "NEW-TRANSCODER");
        }

        if (groupOriginProxyRoute != null) {
            addRouteToStreamRoutesOutput(streamRoutesOut, groupOriginProxyRoute, "PROXY");
        }

        if (streamRoutesOut.size() > 1) {
            return streamRoutesOut;
        } else {
            return null;
        }
    }

    /**
     * Walks the CDN groups in list order, skipping groups with no cache and logging those whose
     * getNext throws; the first node returned becomes a weight-0 route. An empty list, or no
     * success, throws a plain Exception. Example: with groups [A, B], where A has no cache and B
     * returns T, the result is Route(T, 0).
     */
    private Route getNewPrioritizedRoute(String name, List<String> cdnGroups) throws Exception {
        Route route = null;
        for (String currentGroup : cdnGroups) {
            TranscodersForNewConnections groupTranscodersForNewConnections = routingTable.groupTranscodersAvailableForNewConnections.get(currentGroup);
            if (groupTranscodersForNewConnections == null) {
                continue;
            }
            try {
                route = new Route(groupTranscodersForNewConnections.getNext(name), 0);
                break;
            } catch (Exception e) {
                log.warn("Transcoders from group busy.", e);
            }
        }
        if (route == null) {
            throw new Exception("Failed to find transcoder for stream " + name);
        }
        return route;
    }
}
