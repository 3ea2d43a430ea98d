package com.norvanix.server.http.stats;

import java.util.List;

/**
 * Should be implemented by all classes who want to provide some stats in a form
 * of <b><key>=<value></b>,
 * providing a human readable string which can be then accessed by Http
 */
public interface StatSource {
	/**
	 * Should provide a full report of current stats as a string
	 */
	public String report();

	/**
	 * Should provide selected stats
	 * 
	 * @param selected
	 *            stat keys interested in
	 */
	public String reportSelected(List<String> selected);

	/**
	 * Should retrieve stats which related to a query
	 */
	public String reportFiltered(List<String> query);
}
