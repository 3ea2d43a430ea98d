package com.norvanix.server.ws.client;

/**.<p>
 * Gateway message
 */
public interface Message2 {
	public boolean isPing();
}
