/*
 * Routing table that also keeps per-origin-group transcoder caches, fed by node state reports and
 * read by the group-based route picker it creates with the configured CDN groups. Transcoder
 * reports update the global cache, the remote routing facility, the state map and the group cache;
 * origin reports record the origin's group. Removing a node reports it PASSIVE to the caches
 * before its state, group entry and routes are dropped.
 */
package com.norvanix.cdn.routing;

import com.norvanix.cdn.ICDNStreamsListener;
import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.node.CDNNodeState;

import java.util.List;

public class OriginTranscoderGroupBasedRoutingTable extends AbstractRoutingTable {

    OriginTranscoderGroupBasedRoutingTable(boolean originAllowedToTranscode, long transcodersForNewConnectionsCacheExpireMillis, ICDNStreamsListener streamsListener, List<String> cdnGroups, int remoteRetries, int remoteTimeout) {
        super(originAllowedToTranscode, transcodersForNewConnectionsCacheExpireMillis, streamsListener, remoteRetries, remoteTimeout);
        // Assigned here because the base class leaves routePicker unset, and every route query
        // depends on it.
        this.routePicker = new OriginTranscoderGroupBasedRoutePicker(this, cdnGroups);
    }
    /**
     * Removes all routes for given node
     */
    @Override
    public void removeAll(String node, String originGroup) {
        if (log.isDebugEnabled()) {
            log.debug("Remove all routes from node " + node);
        }

        // The node is reported PASSIVE to the global cache and, when a group is given, to that
        // group's cache. If the group cache's onTranscoderState returns true, that cache is
        // dropped from the map.
        transcodersAvailableForNewConnections.onTranscoderState(node, CDNNodeState.PASSIVE);
        if (originGroup != null) {
            TranscodersForNewConnections groupTranscodersForNewConnections = groupTranscodersAvailableForNewConnections.get(originGroup);
            if (groupTranscodersForNewConnections != null) {
                if (groupTranscodersForNewConnections.onTranscoderState(node, CDNNodeState.PASSIVE)) {
                    groupTranscodersAvailableForNewConnections.remove(originGroup);
                }
            }
        }
        transcodersState.remove(node);
        originsGroup.remove(node);

        // Same route cleanup as removeAllRoutes, done after the node's state and group entries are
        // gone.
        routes.values().removeIf(val -> val.remove(node));
    }

    @Override
    public void onCdnNodeStateChanged(String node, CDNNodeState state, CDNRole role, String originGroup) {
        if (role.equals(CDNRole.TRANSCODER)) {
            transcodersAvailableForNewConnections.onTranscoderState(node, state);
            remoteRoutingFacility.onTranscoderState(node, state);
            transcodersState.put(node, state);
            if (originGroup != null) {
                // The group cache is created on the first transcoder report for the group. It is
                // dropped again when onTranscoderState returns true, so the next report starts a
                // fresh one.
                TranscodersForNewConnections groupTranscodersForNewConnections = groupTranscodersAvailableForNewConnections.computeIfAbsent(originGroup, (key) -> new TranscodersForNewConnections(transcodersForNewConnectionsCacheExpireMillis));
                if (groupTranscodersForNewConnections.onTranscoderState(node, state)){
                    groupTranscodersAvailableForNewConnections.remove(originGroup);
                }
            }
        } else if (role.equals(CDNRole.ORIGIN)) { //fill up groups for origins
            // For origins only the group name is recorded; the state argument is not used.
            originsGroup.put(node, originGroup);
        }
    }
}
