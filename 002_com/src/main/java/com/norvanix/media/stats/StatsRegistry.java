/*
 * Holds a map of stream statistics, yet getCount returns 0 and clear changes nothing.
 */
package com.norvanix.media.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsRegistry {

	private Map<String, StreamStatistics> entries = new HashMap<String, StreamStatistics>();
	
	public long getCount() {
		return 0;
	}
	
	public void clear() {
	}
	
}
