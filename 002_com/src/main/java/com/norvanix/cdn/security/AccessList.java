/*
 * Holds a named set of allowed ids together with the node that created the set. Reads go through a
 * copy.
 */
package com.norvanix.cdn.security;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class AccessList {

	private final Set<String> allowed = new HashSet<>();

	private final String name;

	private final String node;

	AccessList(String name, String node) {
		this.name = name;
		this.node = node;
	}

	void addAll(String... ids) {
		allowed.addAll(Arrays.asList(ids));
	}

	void removeAll(String... ids) {
		allowed.removeAll(Arrays.asList(ids));
	}

	Set<String> getContent() {
		// Returns a new set, so callers can add to it without changing the list. StreamAccessLists
		// relies on this when it merges in master ids.
		Set<String> cp = new HashSet<>(allowed.size());
		cp.addAll(allowed);
		return cp;
	}

	boolean isAllowed(String id) {
		return allowed.contains(id);
	}

	String getName() {
		return name;
	}

	public String getNode() {
		return node;
	}
}
