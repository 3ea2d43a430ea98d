/*
 * Callbacks through which a Node reports neighbor lists, removals, state changes, stream and
 * profile updates and route calculation requests to its owner. It also has queries that return the
 * owner's known node ids, local streams and ids pending removal.
 */
package com.norvanix.cdn.node;

import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.stream.IStream;

import java.util.List;
import java.util.Set;

interface INodeListener {

    void onNodes(Set<String> nodes);
    void onNodesToRemove(Set<String> nodes);

    void onState(Node node);
    void onCdnState(Node node);

    void onStreamsRefresh(Node node, Set<IStream> streams);

    void onStreamUpdate(Node node, boolean raised, IStream stream);

    void onProfileUpdate(Node node, boolean raised, String stream, IComponentStreamProfile profile);

    String onRouteCalculationRequest(String stream, IComponentStreamProfile profile, IComponentStreamProfile targetProfile, List<String> lookupIn);

    Set<String> publishNodes();
    Set<IStream> publishStreams();
    Set<String> removedNodes();

}
