/*
 * Wires a RoutePicker to this table and keeps transcoder state in step across the round-robin
 * pool, the remote routing facility and the per-node state map.
 */
package com.norvanix.cdn.routing;

import com.norvanix.cdn.ICDNStreamsListener;
import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.node.CDNNodeState;

public class RoutingTable extends AbstractRoutingTable {

	RoutingTable(boolean originAllowedToTranscode, long waitTimeMillisBeforeNextTranscoder, ICDNStreamsListener listener, int maxNodesInHash, int weightCycle) {
		super(originAllowedToTranscode, waitTimeMillisBeforeNextTranscoder, listener, maxNodesInHash, weightCycle);
		routePicker = new com.norvanix.cdn.routing.RoutePicker(this);
	}

	@Override
	public void removeAll(String removed, String nextHop) {
		if( log.isDebugEnabled() ) {
			log.debug("Remove all routes from node " + removed );
		}
		// Marking the node PASSIVE drops it from the pool and from its cached stream picks.
		// Removing its state means RoutePicker no longer treats routes through it as candidates.
		transcodersAvailableForNewConnections.onTranscoderState(removed, CDNNodeState.PASSIVE);
		remoteRoutingFacility.onTranscoderState(removed, CDNNodeState.PASSIVE);
		transcodersState.remove(removed);
		// Each entry has the node removed and is dropped from the map when that remove call
		// returns true.
		routes.values().removeIf( set -> set.remove(removed) );
	}

	public void onCdnNodeStateChanged(String name, CDNNodeState state, CDNRole role, String version) {
		if (log.isDebugEnabled()) {
			log.debug("onCdnNodeStateChanged " + name + " " + role + " " + state);
		}

		// Only transcoder reports change state; other roles are only logged.
		if( role.equals(CDNRole.TRANSCODER) ) {
			transcodersAvailableForNewConnections.onTranscoderState(name, state);
			remoteRoutingFacility.onTranscoderState(name, state);
			transcodersState.put(name, state);
		}
	}
}
