package com.norvanix.server.ws;

import com.norvanix.server.ws.client.WSClients;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shutdown hook of a WebSocket listener: disconnects the clients, then closes the listening
 * channel.
 */
public class WSShutdownThread extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(WSShutdownThread.class);

	private final Channel channel;

	public WSShutdownThread(Channel channel) {
		this.channel = channel;
	}

	@Override
	public void run() {
		logger.info("Shutting down WebSocket connections");
		// Clients are disconnected before the listener closes. The close is not awaited, so the
		// hook may return before the port is released.
		WSClients.getInstance().shutdown();
		channel.close();
		logger.info("WebSocket connections closed");
	}
}
