// Plain stand-in for the host streaming server's API (com.wowza.*, a host program, not served by a
// registry): the host's virtual hosts, one instance per name.
package com.wowza.wms.vhost;

import java.util.concurrent.ConcurrentHashMap;

public class VHostSingleton {

	private static final ConcurrentHashMap<String, VHostSingleton> vhosts = new ConcurrentHashMap<String, VHostSingleton>();

	private final String name;

	private VHostSingleton(String name) {
		this.name = name;
	}

	public static VHostSingleton getInstance(String name) {
		return vhosts.computeIfAbsent(name, VHostSingleton::new);
	}

	public String getName() {
		return name;
	}
}
