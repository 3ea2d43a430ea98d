/*
 * Holds the node IPs allowed to connect. CIDR entries are expanded into individual addresses when
 * the list is built.
 */
package com.norvanix.cdn.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.net.util.SubnetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodesAllowedList {

	private static final Logger log = LoggerFactory.getLogger(NodesAllowedList.class);

	private final List<String> allowedIps = new ArrayList<>();

	NodesAllowedList(List<String> allowedIps) {
		for (String ip : allowedIps) {
			String strip = ip.trim();
			if (strip.contains("/")) {
				SubnetUtils netmask = new SubnetUtils(strip);
				netmask.setInclusiveHostCount(true);
				this.allowedIps.addAll(Arrays.asList(netmask.getInfo().getAllAddresses()));
			} else
				this.allowedIps.add(strip);
		}
		if (log.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			allowedIps.forEach(ip -> sb.append(ip).append(", "));
			log.debug("Allowed ips: " + sb);
		}
	}

	boolean checkAllowedIp(String nodeIp) {
		// An empty list allows every IP.
		return allowedIps.isEmpty() || allowedIps.contains(nodeIp);
	}

	void correctNodeRefreshSet(Set<String> nodeIps) {
		// Changes the caller's set in place, keeping only the allowed IPs.
		nodeIps.removeIf(ip -> !checkAllowedIp(ip));
	}

}
