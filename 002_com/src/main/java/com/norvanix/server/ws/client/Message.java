package com.norvanix.server.ws.client;

/**.<p>
 * Gateway message
 */
public interface Message {
	/**
	 * true marks a keep-alive ping, which MessageConverter.createPong answers.
	 */
	public boolean isPing();
}
