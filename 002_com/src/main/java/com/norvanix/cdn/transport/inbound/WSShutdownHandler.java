/*
 * Thread whose run first closes every registered WebSocket client through CDNClients.shutdown and
 * then closes the given channel, logging before and after. It must be constructed with both the
 * channel and the shared client registry.
 */
package com.norvanix.cdn.transport.inbound;

import com.norvanix.cdn.transport.inbound.client.CDNClients;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSShutdownHandler extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(WSShutdownHandler.class);


    private final Channel channel;

    private final CDNClients clients;

    @Override
    public void run() {
        logger.info("Shutting down WebSocket connections");
        clients.shutdown();
        channel.close();
        logger.info("WebSocket connections closed");
    }


    public WSShutdownHandler(Channel channel, CDNClients clients) {
        this.channel = channel;
        this.clients = clients;
    }
}
