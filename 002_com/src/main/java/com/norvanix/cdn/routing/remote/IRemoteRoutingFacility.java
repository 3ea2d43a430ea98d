/*
 * Declares the contract for picking a node to serve a stream and for hearing about node state
 * changes that can invalidate such picks.
 */
package com.norvanix.cdn.routing.remote;

import com.norvanix.cdn.exception.ControllerUnavailableException;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.node.ICDNControllerHandle;
import com.norvanix.cdn.profile.Profile;

public interface IRemoteRoutingFacility {
	
	String calculateBestRoute(String streamName, Profile profile, ICDNControllerHandle controller) throws ControllerUnavailableException;

	/**
	 * Called when a node reports a new state, so that implementations can drop routes that point
	 * at that node.
	 */
	void onTranscoderState(String nodeId, CDNNodeState state);
	
}
