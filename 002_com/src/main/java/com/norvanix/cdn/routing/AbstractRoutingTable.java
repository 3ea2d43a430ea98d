/*
 * Keeps an in-memory routing table that maps each stream name to a RouteGroup of routes reported
 * by CDN nodes, and answers route queries for viewers. Route changes arrive through add, remove,
 * the profile methods and the bulk removal methods. The first route for a name is announced to the
 * streams listener. Route choice is delegated to an IRoutePicker, which the subclass assigns in
 * its constructor. When the picker finds no existing route, getOrdinaryRoute asks the remote
 * routing facility through the controller handle, then the local picker, then the origin. The
 * transcoder caches, the transcoder state map and the origin-group map are shared with the picker
 * and filled by the subclass.
 */
package com.norvanix.cdn.routing;

import com.norvanix.cdn.ICDNStreamsListener;
import com.norvanix.cdn.exception.ControllerUnavailableException;
import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.node.ICDNControllerHandle;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.routing.remote.IRemoteRoutingFacility;
import com.norvanix.cdn.routing.remote.RemoteRoutingFacility;
import com.norvanix.cdn.stream.IStream;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRoutingTable implements IRoutingTable {
    protected static final Logger log = LoggerFactory.getLogger(AbstractRoutingTable.class);

    /**
     * Maps a stream name to its RouteGroup. Entries are created by getOrCreateRouteGroup and
     * dropped when RouteGroup.remove reports true.
     */
    protected final ConcurrentHashMap<String, RouteGroup> routes = new ConcurrentHashMap<>();
    /**
     * Transcoder cache across all groups, built with the same expiry as the per-group caches. The
     * subclass updates it on transcoder state changes.
     */
    protected final TranscodersForNewConnections transcodersAvailableForNewConnections;
    /**
     * Per-origin-group transcoder caches keyed by group name. The subclass creates an entry on the
     * first transcoder report for a group and may drop it again.
     */
    protected final ConcurrentHashMap<String, TranscodersForNewConnections> groupTranscodersAvailableForNewConnections = new ConcurrentHashMap<>();

    /**
     * Last reported state of each transcoder node. The picker skips any transcoder that has no
     * entry here or is PASSIVE.
     */
    protected final ConcurrentHashMap<String, CDNNodeState> transcodersState = new ConcurrentHashMap<>();
    /**
     * Maps an origin node to its group name. The picker reads it to find the group whose
     * transcoders are tried first.
     */
    protected final ConcurrentHashMap<String, String> originsGroup = new ConcurrentHashMap<>();

    /**
     * Not final because the subclass constructor assigns it after super returns; every route query
     * dereferences it.
     */
    protected IRoutePicker routePicker;
    protected final boolean originAllowedToTranscode;
    /**
     * Kept so that per-group caches created later get the same expiry as the global cache.
     */
    protected final long transcodersForNewConnectionsCacheExpireMillis;
    protected final ICDNStreamsListener streamsListener;
    /**
     * Set through setCDNControllerHandle and passed to the remote routing facility; it stays null
     * until then.
     */
    protected ICDNControllerHandle cdnControllerHandle;
    protected final IRemoteRoutingFacility remoteRoutingFacility;

    public AbstractRoutingTable(boolean originAllowedToTranscode, long transcodersForNewConnectionsCacheExpireMillis, ICDNStreamsListener streamsListener, int remoteRetries, int remoteTimeout) {
        this.transcodersAvailableForNewConnections = new TranscodersForNewConnections(transcodersForNewConnectionsCacheExpireMillis);
        this.originAllowedToTranscode = originAllowedToTranscode;
        this.transcodersForNewConnectionsCacheExpireMillis = transcodersForNewConnectionsCacheExpireMillis;
        this.streamsListener = streamsListener;
        // The retry count and timeout configure only the remote routing facility.
        remoteRoutingFacility = new RemoteRoutingFacility(remoteRetries, remoteTimeout);
    }

    @Override
    public void add(IStream stream, String fromNode) {
        if (log.isDebugEnabled()) {
            log.debug("Received route for stream " + stream.getName() + " from " + fromNode);
        }

        // The group is created on the first add for a name, so its route list may still be empty
        // here.
        RouteGroup routeGroup = getOrCreateRouteGroup(stream.getName());
        // Measured before the add, so the listener is notified only when this add gives an empty
        // group its first route. Adds to a group that already has routes do not notify.
        boolean firstRoute = routeGroup.getRoutes().isEmpty();
        // The stream's profile list is wrapped in a synchronized view before being stored in the
        // group.
        routeGroup.add(fromNode, stream.getNextHop(), Collections.synchronizedList(stream.getProfiles()));

        if (firstRoute) {
            try {
                String profile = null;
                // After the add, the best route is looked up, and its node is passed as the node
                // address of the announced route. The stream name serves as both name and
                // translated name, and no profile is given.
                if (this.getRoute(stream.getName()) != null) {
                    profile = this.getRoute(stream.getName()).getNode();
                }
                IRoute route = IRoute.createRoute(stream.getName(), stream.getName(), profile, null);
                streamsListener.onNewStreamAvailable(route);
            } catch (Exception e) {
                log.error("Failed to calculate route for listener, stream name " + stream.getName(), e);
            }
        }
    }

    @Override
    public boolean remove(String streamName, String fromNode) {
        if (log.isDebugEnabled()) {
            log.debug("Remove route for stream " + streamName + " from " + fromNode);
        }

        RouteGroup routeGroup = routes.get(streamName);
        // The whole group entry is dropped only when RouteGroup.remove reports true, and the
        // return value tells the caller whether that happened.
        if (routeGroup != null && routeGroup.remove(fromNode)) {
            routes.remove(streamName);
            return true;
        }
        return false;
    }

    @Override
    public void addProfile(String name, String fromNode, IComponentStreamProfile profile) {
        if (log.isDebugEnabled()) {
            log.debug("Add profile to node " + fromNode + " stream " + name + " profile "
                    + profile);
        }
        RouteGroup routeGroup = routes.get(name);
        if (routeGroup != null) {
            routeGroup.addProfile(fromNode, profile);
        } else {
            // A profile reported before any route exists for the name is discarded with this
            // warning.
            log.warn("Can't add profile, no route");
        }
    }

    @Override
    public void removeProfile(String name, String fromNode, IComponentStreamProfile profile) {
        if (log.isDebugEnabled()) {
            log.debug("Remove profile from node " + fromNode + " stream " + name + " profile " + profile);
        }

        RouteGroup routeGroup = routes.get(name);
        // An unknown name is ignored without logging.
        if (routeGroup != null) {
            routeGroup.removeProfile(fromNode, profile);
        }
    }

    @Override
    public Route getRoute(String name) {
        RouteGroup routeGroup = routes.get(name);
        if (routeGroup != null) {
            // Uses the group's own best route, without going through the route picker.
            return routeGroup.getBestRoute();
        }
        return null;
    }

    @Override
    public Route getBestRoute(String name, Profile profile) throws TranscoderUnavailableException {
        // Only existing routes are tried first; a new transcoder is sought only when the picker
        // returns null.
        Route route = routePicker.getBestRouteNoTranscoder(name, profile);
        if (route != null) {
            return route;
        } else {
            return getOrdinaryRoute(name, profile);
        }
    }

    /**
     * Falls back in order to the remote controller, the local transcoder caches, then the origin.
     * A transcoder found either way is returned with weight 0. If none is found, origin
     * transcoding must be allowed, or TranscoderUnavailableException is thrown.
     */
    protected Route getOrdinaryRoute(String name, Profile profile) throws TranscoderUnavailableException {
        String transcoder = null;
        try {
            //find any transcoder known elsewhere
            transcoder = remoteRoutingFacility.calculateBestRoute(name, profile, cdnControllerHandle);
        } catch (ControllerUnavailableException e) {
            // Only a ControllerUnavailableException leads to the local lookup. A null result from
            // the remote call goes straight to the checks below.
            log.warn("Failed to request remote route " + e.getMessage());

            //maybe there is an available transcoder here
            try {
                // In the group-based picker, null arguments mean its configured CDN groups and the
                // stream's own origin group.
                transcoder = getNextAvailableTranscoder(name, null, null);
            } catch (TranscoderUnavailableException noLocalTranscoders) {
                log.warn("Failed to locally find transcoder " + noLocalTranscoders.getMessage());
            }
        }

        if (transcoder != null) {
            return new Route(transcoder, 0);
        } else if (!originAllowedToTranscode) {
            throw new TranscoderUnavailableException("No transcoders for stream" + name + " with profile " + profile);
        } else {
            // When origins may transcode, the origin route serves as the transcoding point.
            String origin = routePicker.getOriginRoute(name);
            return new Route(origin, 0);
        }
    }

    @Override
    public Route getBestCompositeRoute(String name, VideoStreamProfileList profiles) throws TranscoderUnavailableException {
        // A route from the picker wins. Otherwise only the first video profile of the list is
        // wrapped in a Profile for the ordinary lookup.
        Route route = routePicker.getBestRouteToActiveTranscoder(name, profiles);
        if (route != null) {
            return route;
        } else {
            Profile profile = new Profile();
            profile.setVideo(profiles.get(0));
            return getOrdinaryRoute(name, profile);
        }
    }

    @Override
    public void setCDNControllerHandle(ICDNControllerHandle controllerHandle) {
        cdnControllerHandle = controllerHandle;
    }

    /**
     * Package-private view used by the picker. It returns the group's own list, or an empty
     * immutable list for an unknown name.
     */
    List<Route> getRouteGroup(String name) {
        RouteGroup routeGroup = routes.get(name);
        if (routeGroup != null)
            return routeGroup.getRoutes();
        return Collections.emptyList();
    }

    @Override
    public Map<String, String> getRoutes() {
        Map<String, String> routesList = new HashMap<>();
        // The running counter keeps each key unique even when two routes share node, weight and
        // profiles; the values are stream names. For example, the first route listed with node n1
        // and weight 0 gives the key 0-n1-0- followed by its profiles.
        int i = 0;
        for (RouteGroup routeGroup : routes.values()) {
            for (Route route : routeGroup.getRoutes()) {
                routesList.put(i + "-" + route.getNode() + "-" + route.getWeight() + "-" + route.getProfiles(), routeGroup.getName());
                i++;
            }
        }
        return routesList;
    }

    @Override
    public Map<String, String> getRedundantTranscodings() {
        HashMap<String, String> redundantTranscodings = new HashMap<>();
        for (RouteGroup routeGroup : routes.values()) {
            // Only groups with at least three routes are reported. Routes with an empty next hop
            // are left out of the list, so an origin route plus transcoders T1 and T2 gives the
            // value T1,T2.
            if (routeGroup.getRoutes().size() > 2) {
                String transcodersList = "";
                for (Route route : routeGroup.getRoutes()) {
                    if (!"".equals(route.getNextHop())) {
                        transcodersList += route.getNode() + ",";
                    }
                }
                if (!transcodersList.isEmpty()) {
                    // Strips the trailing comma. A group whose routes all have empty next hops
                    // maps to an empty string.
                    transcodersList = transcodersList.substring(0, transcodersList.length() - 1);
                }
                redundantTranscodings.put(routeGroup.getName(), transcodersList);
            }
        }
        return redundantTranscodings;
    }

    @Override
    public Map<String, List<String>> getStreamRoutes(String name, Profile profile) {
        return routePicker.getStreamRoutes(name, profile);
    }

    @Override
    public String getNextAvailableTranscoder(String name, List<String> groups, String originGroup) throws TranscoderUnavailableException {
        return routePicker.getNextAvailableTranscoder(name, groups, originGroup);
    }

    @Override
    public String getActiveTranscodingNode(String name) {
        return routePicker.getActiveTranscodingNode(name);
    }

    @Override
    public void removeAllRoutes(String node) {
        // RouteGroup.remove runs on every group for its side effect, and each group for which it
        // returns true is dropped.
        routes.values().removeIf(val -> val.remove(node));
    }

    @Override
    public void removeUnknownRoutes(String originGroup, Set<String> routes) {
        // The parameter hides the field, so the field is reached through this. Because of
        // short-circuit evaluation, remove(originGroup) runs only on groups whose name is not in
        // the given set, and known groups are left untouched.
        this.routes.values().removeIf(val -> !routes.contains(val.getName()) && val.remove(originGroup));
    }

    private RouteGroup getOrCreateRouteGroup(String name) {
        // The lookup and creation happen in one atomic step, so concurrent first adds for one
        // name share a single group.
        return routes.computeIfAbsent(name, key -> {
            if (log.isDebugEnabled()) {
                log.debug("Create routing group " + key);
            }
            return new RouteGroup(key);
        });
    }
}
