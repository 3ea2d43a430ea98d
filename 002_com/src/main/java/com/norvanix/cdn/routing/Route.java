/*
 * Holds one candidate node for a stream, with its weight, next hop and the stream profiles it
 * carries. Routing code reads the next hop to tell origin routes from transcoder routes, and
 * checks profiles before picking a route.
 */
package com.norvanix.cdn.routing;

import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.Profile;

import java.util.List;

public class Route implements Comparable {

	private final String node;
	private final int weight;
	/**
	 * An empty next hop marks a route to an origin; RoutePicker and RouteGroup test for exactly
	 * this value.
	 */
	private String nextHop = "";
	private List<IComponentStreamProfile> profiles;

	public Route(String node, int weight) {
		this.node = node;
		this.weight = weight;
	}

	public String getNode() {
		return node;
	}

	public int getWeight() {
		return weight;
	}

	public List<IComponentStreamProfile> getProfiles() {
		return profiles;
	}

	public void setProfiles(List<IComponentStreamProfile> profiles) {
		this.profiles = profiles;
	}

	public String getNextHop() {
		return nextHop;
	}

	void setNextHop(String nextHop) {
		this.nextHop = nextHop;
	}

	private boolean hasProfile(IComponentStreamProfile profile) {
		if( this.profiles != null ) {
			return this.profiles.contains(profile);
		}
		return false;
	}

	/**
	 * True only when a profile list is set and each non-null audio or video part of the request is
	 * in it, so a request with neither part matches any route that has a list.
	 */
	boolean hasJointProfile(Profile profile) {
		if( this.profiles == null ) {
			return false;
		}
		
		return
			( profile.getAudio() == null ? true : hasProfile(profile.getAudio() ) )
			&&
			( profile.getVideo() == null ? true : hasProfile(profile.getVideo() ) );
	}
	
	@Override
	public boolean equals(Object obj) {
		if( this == obj ) {
			return true;
		}
		if( !( obj instanceof Route ) ) {
			return false;
		}
		
		Route r = (Route) obj;
		// Equality and hash use only the weight, so routes to different nodes with equal weights
		// count as equal.
		return this.weight == r.weight;
	}

	@Override
	public int hashCode() {
		return weight;
	}

	@Override
	public int compareTo(Object o) {
		
		if( !( o instanceof Route ) ) {
			return -1;
		}
		
		Route r = (Route) o;
		// Higher weight sorts first: weight 3 compared against weight 2 gives -1.
		if( r.getWeight() < this.weight ) {
			return -1;
		} else if ( r.getWeight() > this.weight ) {
			return  1;
		} else {
			return 0;
		}
	}
}
