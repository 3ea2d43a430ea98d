/*
 * Receives the full allowed-id set whenever a stream access list changes.
 */
package com.norvanix.cdn.security;

import java.util.Set;

public interface ICDNSecurityListener {
	
	void applyAccessList(String name, Set<String> ids);

}
