/*
 * Immutable IRoute value holding a stream name, its translated name, the chosen node address and
 * the requested profile, all set once in the constructor.
 */
package com.norvanix.cdn.routing;

import com.norvanix.cdn.profile.Profile;

class RouteImplementation implements IRoute {

	private final String name;
	private final String translatedName;
	private final String nodeAddress;
	private final Profile profile;

	/**
	 * Package-private, so instances are built only inside the routing package.
	 */
	RouteImplementation(String name, String translatedName, String nodeAddress, Profile profile) {
		this.name = name;
		this.translatedName = translatedName;
		this.nodeAddress = nodeAddress;
		this.profile = profile;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTranslatedName() {
		return translatedName;
	}

	@Override
	public String getNodeAddress() {
		return nodeAddress;
	}

	@Override
	public Profile getProfile() {
		return profile;
	}

	@Override
	public String toString() {
		// Prints every field, including the profile through its own toString, for logging.
		return "RouteImplementation{" +
				"name='" + name + '\'' +
				", translatedName='" + translatedName + '\'' +
				", nodeAddress='" + nodeAddress + '\'' +
				", profile=" + profile +
				'}';
	}
}
