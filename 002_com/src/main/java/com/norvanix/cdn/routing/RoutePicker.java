/*
 * Chooses which node should serve a stream in a given profile, from the routes the routing table
 * keeps for that stream name. Each method scans the route group once, splitting origin routes
 * (empty next hop) from transcoder routes whose node state is known. It then ranks them: origin
 * with the profile, a transcoder already carrying the profile, a transcoder open to new streams,
 * and last a new transcoder from the round-robin pool. Node states and the pool come from the
 * shared routing table, which updates them as nodes report in.
 */
package com.norvanix.cdn.routing;

import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.profile.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutePicker extends AbstractRoutePicker {

	private static final Logger log = LoggerFactory.getLogger(RoutePicker.class);

	RoutePicker(final AbstractRoutingTable routingTable) {
		super(routingTable);
	}

	/**
	 * Throws only when no route fits, no pool transcoder is free and the origin may not transcode.
	 * With transcoding allowed it may return the origin route even without the profile, or null if
	 * the group has no origin route.
	 */
	synchronized public Route getBestRoute(String key, Profile profile) throws TranscoderUnavailableException {

		Route bestRoute = null;
		Route streamBestTranscRoute= null;
		Route streamTranscRouteWithRequestedProfile = null;

		List<Route> routeGroup = routingTable.getRouteGroup(key);

		if( routeGroup.isEmpty() ) {
			if (log.isDebugEnabled()) {
				log.debug("No routes found for name " + key);
			}
			return null;
		}

		// <--PASSIVE/GROUP_CONNECTIONS_ALLOWED <- NEW_STREAMS_ALLOWED <-CONNECTIONS_ALLOWED
		for (Route route : routeGroup) {

			// route to origin
			if (route.getNextHop().equals("")) {
				// The selected node is either this node origin or
				// one of origins
				bestRoute = route;
				continue;
			}

			// A node with no recorded state is never chosen. Later matches overwrite earlier ones,
			// so the last fitting route in list order wins each category.
			CDNNodeState state = routingTable.transcodersState.get(route.getNode());
			if( route.hasJointProfile(profile) ) {
				if( state != null && !CDNNodeState.PASSIVE.equals(state) ) {
					streamTranscRouteWithRequestedProfile = route;
				}
			} else {
				// Without the profile, GROUP_CONNECTIONS_ALLOWED nodes are skipped as well as
				// PASSIVE ones.
				if( state != null &&
					!CDNNodeState.PASSIVE.equals(state) &&
					!CDNNodeState.GROUP_CONNECTIONS_ALLOWED.equals(state)) {
					streamBestTranscRoute = route;
				}
			}
		} // transcoder loop

		// 1 pass other by priority
		if( bestRoute != null && bestRoute.hasJointProfile(profile) ) {
			return bestRoute;
		} else if (streamTranscRouteWithRequestedProfile != null ) {
			return streamTranscRouteWithRequestedProfile;
		} else if (streamBestTranscRoute != null ) {
			return streamBestTranscRoute;
		}

		// 2 pass
		try {
			// getNext returns the transcoder already cached for this stream name, or takes the
			// next one from the round robin, so repeated calls within the cache expiry land on the
			// same node. The new route has weight 0, an empty next hop and no profiles.
			String transcoder = routingTable.transcodersAvailableForNewConnections.getNext(key);
			return new Route(transcoder, 0);
		} catch (Exception ex) {
			if (log.isDebugEnabled()){
				log.debug("Failed to get new transcoder for stream name " + key + " profile " + profile );
			}
			if (routingTable.originAllowedToTranscode) {
				return bestRoute;
			} else {
				throw new TranscoderUnavailableException("No transcoders for stream" + key + " with profile " + profile);
			}
		}
	}

	/**
	 * Same ranking as getBestRoute but without the pool step, so it returns null when no existing
	 * route fits. Unlike getBestRoute, it is not synchronized.
	 */
	public Route getBestRouteNoTranscoder(String key, Profile profile) {

		Route bestRoute = null;
		Route streamBestTranscRoute= null;
		Route streamTranscRouteWithRequestedProfile = null;

		List<Route> routeGroup = routingTable.getRouteGroup(key);

		if( routeGroup.isEmpty() ) {
			if (log.isDebugEnabled()) {
				log.debug("No routes found for name " + key);
			}
			return null;
		}

		// <--PASSIVE/GROUP_CONNECTIONS_ALLOWED <- NEW_STREAMS_ALLOWED <-CONNECTIONS_ALLOWED
		for (Route route : routeGroup) {

			// route to origin
			if (route.getNextHop().equals("")) {
				// The selected node is either this node origin or
				// one of origins
				bestRoute = route;
				continue;
			}

			CDNNodeState state = routingTable.transcodersState.get(route.getNode());
			if( route.hasJointProfile(profile) ) {
				if( state != null && !CDNNodeState.PASSIVE.equals(state) ) {
					streamTranscRouteWithRequestedProfile = route;
				}
			} else {
				if( state != null &&
					!CDNNodeState.PASSIVE.equals(state) &&
					!CDNNodeState.GROUP_CONNECTIONS_ALLOWED.equals(state)) {
					streamBestTranscRoute = route;
				}
			}
		} // transcoder loop

		// 1 pass other by priority
		if( bestRoute != null && bestRoute.hasJointProfile(profile) ) {
			return bestRoute;
		} else if (streamTranscRouteWithRequestedProfile != null ) {
			return streamTranscRouteWithRequestedProfile;
		} else if (streamBestTranscRoute != null ) {
			return streamBestTranscRoute;
		}

		// 2 pass
		return null;
	}

	/**
	 * Lists every candidate instead of one, labelled by category in priority order: PROXY-PROFILE,
	 * PROFILE, STREAM, NEW-TRANSCODER, PROXY. A transcoder carrying the profile can appear under
	 * both PROFILE and STREAM, because the two checks are not exclusive.
	 */
	public Map<String, List<String>> getStreamRoutes(String name, Profile profile) {

		if( log.isDebugEnabled() ) {
			log.debug("Search stream " + name + " profile " + profile);
		}

		Route bestRoute = null;
		Route proxyRouteWithRequestedProfile = null;

		List<Route> streamTranscRouteListWithRequestedProfile = new ArrayList<>();
		List<Route> streamBestTranscRouteList= new ArrayList<>();

		List<Route> routeGroup = routingTable.getRouteGroup(name);
		Route streamBestAvailableTranscRoute = null;

		if( routeGroup.isEmpty() ) {
			if (log.isDebugEnabled()) {
				log.debug("No routes found for name " + name);
			}
			return Collections.emptyMap();
		}

		// passive <- group_connections_allowed <- new_connections_allowed
		//                                              ^ requested profile
		for (Route route : routeGroup) {

			// route to origin
			if (route.getNextHop().equals("")) {
				// The selected node is either this node origin or
				// one of origins
				bestRoute = route;
				continue;
			}

			CDNNodeState state = routingTable.transcodersState.get(route.getNode());
			if( route.hasJointProfile(profile) ) {
				if( state != null && !CDNNodeState.PASSIVE.equals(state) ) {
					streamTranscRouteListWithRequestedProfile.add(route);
				}
			}

			if( state != null &&
				!CDNNodeState.PASSIVE.equals(state) &&
				!CDNNodeState.GROUP_CONNECTIONS_ALLOWED.equals(state)) {
				streamBestTranscRouteList.add(route);
			}
		} // transcoder loop

		if( bestRoute != null && bestRoute.hasJointProfile(profile) ) {
			proxyRouteWithRequestedProfile = bestRoute;
		}

		try {
			String transcoder = routingTable.transcodersAvailableForNewConnections.getNext(name);
			// Peeking still goes through getNext, so it fixes the transcoder cached for this
			// stream name just as a real pick would.
			streamBestAvailableTranscRoute = new Route(transcoder, 0);
			streamBestAvailableTranscRoute.setProfiles(Collections.synchronizedList( new ArrayList<>() ) );
		} catch (Exception ex) {
			if (log.isDebugEnabled()){
				log.info("Failed to get (peek) new transcoder for stream name " + name + " profile " + profile );
			}
		}

		// group by type
		LinkedHashMap<String, List<String>> output = new LinkedHashMap<>();
		// The requested profile is written before any route, so it leads the insertion-ordered
		// map.
		addRequestedProfileToStreamRoutesOutput( output, profile );

		if( proxyRouteWithRequestedProfile != null ) {
			addRouteToStreamRoutesOutput(output, proxyRouteWithRequestedProfile, "PROXY-PROFILE");
		}
		if( !streamTranscRouteListWithRequestedProfile.isEmpty() ) {
			for( Route r : streamTranscRouteListWithRequestedProfile ) {
				addRouteToStreamRoutesOutput(output, r, "PROFILE");
			}
		}
		if( !streamBestTranscRouteList.isEmpty() ) {
			for( Route r : streamBestTranscRouteList ) {
				addRouteToStreamRoutesOutput(output, r, "STREAM");
			}
		}
		if( streamBestAvailableTranscRoute != null ) {
			addRouteToStreamRoutesOutput(output, streamBestAvailableTranscRoute, "NEW-TRANSCODER");
		}
		if( bestRoute != null ) {
			addRouteToStreamRoutesOutput(output, bestRoute, "PROXY");
		}

		// An empty route group already returned an empty map above, whereas here a map with at
		// most one key becomes null.
		return output.size() > 1 ? output : null;
	}

	@Override
	synchronized public String getNextAvailableTranscoder(String name, List<String> blacklist, String _profile ) throws TranscoderUnavailableException {
		try {
			String transcoder = routingTable.transcodersAvailableForNewConnections.getNext(name);
			return transcoder;
		} catch (Exception ex) {
			if (log.isDebugEnabled()) {
				log.debug("Failed to get new transcoder for stream name " + name);
			}
			return null;
		}
	}
}
