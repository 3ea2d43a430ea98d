/*
 * Root object that SipTrunkConfig converts the YAML document into; each key of its trunks map
 * holds one trunk entry, and the map starts out empty.
 */
package com.norvanix.sip.trunk.config;

import java.util.HashMap;
import java.util.Map;

public class ConfigRoot {
	private Map<String, SipTrunkConfigEntry> trunks = new HashMap<String, SipTrunkConfigEntry>();

	public Map<String, SipTrunkConfigEntry> getTrunks() {
		return trunks;
	}

	public void setTrunks(Map<String, SipTrunkConfigEntry> trunks) {
		this.trunks = trunks;
	}
}
