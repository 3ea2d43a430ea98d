/*
 * Keeps the routes of one group keyed by node name and hands out snapshots and origin routes to
 * the routing code. The public and package methods synchronize on the group, so weight assignment
 * in add and the check-then-insert on the map happen as one step.
 */
package com.norvanix.cdn.routing;

import com.norvanix.cdn.profile.IComponentStreamProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RouteGroup {

	private static final Logger log = LoggerFactory.getLogger(RouteGroup.class);

	private final String name;
	private final ConcurrentHashMap<String, Route> routes = new ConcurrentHashMap<>();

	public RouteGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	private Route add(String node, int weight) {

		if (log.isDebugEnabled()) {
			log.debug("Add route " + node + " weight " + weight + " to " + this.name);
		}

		if (hasNode(node)) {
			if (log.isDebugEnabled()) {
				log.debug(this.name + " already has node " + node);
			}
			return null;
		}

		Route r = new Route(node, weight);
		routes.put(node, r);

		return r;
	}

	private boolean hasNode(String node) {
		return routes.containsKey(node);
	}

	synchronized public void add(String node, String origin, List<IComponentStreamProfile> profiles) {

		// Weights follow the route count: the first route gets 0, then 2, 3 and 4 as the map grows
		// from one to three entries.
		int weight = 0;

		if (!routes.isEmpty()) {
			weight = routes.size() + 1;
		}

		// A known node keeps its weight and only has its next hop and profiles replaced.
		Route r = routes.get(node);
		if (r == null) {
			r = add(node, weight);
		}
		if (r != null) {
			r.setNextHop(origin);
			r.setProfiles(profiles);
		}
	}

	synchronized void addProfile(String name, IComponentStreamProfile profile) {

		Route r = routes.get(name);
		if (r != null) {
			if( !r.getProfiles().contains(profile) ) {
				r.getProfiles().add(profile);
			}
		} else {
			log.warn("Trying to add profile to route that doesn't exist " + name);
		}
	}

	synchronized void removeProfile(String name, IComponentStreamProfile profile) {

		Route r = routes.get(name);
		if (r != null) {
			r.getProfiles().remove(profile);
		} else {
			log.warn("Trying to remove profile from route that doesn't exist " + name);
		}
	}

	synchronized public boolean remove(String node) {
		routes.remove(node);
		return routes.isEmpty();
	}

	/**
	 * Returns the first origin route, the one with an empty next hop, in the map's iteration
	 * order, or null if there is none.
	 */
	synchronized Route getBestRoute() {
		for( Route r : routes.values() ) {
			if( r.getNextHop().equals("") ) {
				return r;
			}
		}
		return null;
	}

	synchronized public List<Route> getRoutes() {
		// Copies the values so callers can iterate without holding the group lock.
		return Collections.synchronizedList(new ArrayList<>(routes.values()));
	}
}
