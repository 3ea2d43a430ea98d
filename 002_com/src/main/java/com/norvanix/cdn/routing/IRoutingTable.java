/*
 * Routing table contract for the CDN. Nodes report stream routes, profiles and their own state,
 * and callers ask for the best route to a stream or for a transcoder to use. createRoutingTable
 * chooses between a table that tracks transcoders per origin group and a plain one.
 */
package com.norvanix.cdn.routing;

import com.norvanix.cdn.ICDNStreamsListener;
import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.node.ICDNControllerHandle;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.stream.IStream;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * API for adding and removing routes to routing table
 */
public interface IRoutingTable {

    /**
     * Add route to routing table
     */
    void add(IStream stream, String node);

    /**
     * Remove route from routing table
     */
    boolean remove(String streamName, String nodeAddress);

    /**
     * Adds stream profile to the route from given node
     */
    void addProfile(String name, String fromNode, IComponentStreamProfile profile);

    /**
     * Removes stream profile from the route from given node
     */
    void removeProfile(String name, String fromNode, IComponentStreamProfile profile);

    /**
     * Remove all routes from given node
     */
    void removeAll(String node, String originGroupName);

    /**
     * Unlike removeAll, this only drops route groups; in AbstractRoutingTable no transcoder state
     * or cache is touched.
     */
    void removeAllRoutes(String node);

    /**
     * Drops the given origin group's routes for streams whose names are missing from
     * remoteOriginRoutes.
     */
    void removeUnknownRoutes(String originGroup, Set<String> remoteOriginRoutes);

    /**
     * Transcoder and origin nodes report here. The group-based table records a transcoder's state
     * and group cache, and an origin's group.
     */
    void onCdnNodeStateChanged(String srcNodeAddress, CDNNodeState state, CDNRole role, String originGroup);

    Route getRoute(String streamName);

    Route getBestRoute(String streamName, Profile profile) throws TranscoderUnavailableException;

    Route getBestCompositeRoute(String streamName, VideoStreamProfileList profile) throws TranscoderUnavailableException;

    Map<String, String> getRoutes();

    Map<String, String> getRedundantTranscodings();

    Map<String, List<String>> getStreamRoutes(String streamName, Profile profile);

    String getNextAvailableTranscoder(String name, List<String> groups, String originGroup) throws TranscoderUnavailableException;

    String getActiveTranscodingNode(String streamName);

    void setCDNControllerHandle(ICDNControllerHandle cdnControllerHandle);

    /**
     * Both tables receive cacheExpireMillis and the remote retries and timeout; only the
     * group-based table takes cdnGroups.
     */
    static IRoutingTable createRoutingTable(boolean originMayTranscode, boolean useOriginTranscoderGroups, long cacheExpireMillis,
                                            ICDNStreamsListener streamsListener, List<String> cdnGroups, int remoteRetries, int remoteTimeout) {
        if (useOriginTranscoderGroups) {
            return new OriginTranscoderGroupBasedRoutingTable(originMayTranscode, cacheExpireMillis, streamsListener, cdnGroups, remoteRetries, remoteTimeout);
        } else {
            return new RoutingTable(originMayTranscode, cacheExpireMillis, streamsListener, remoteRetries, remoteTimeout);
        }
    }
}
