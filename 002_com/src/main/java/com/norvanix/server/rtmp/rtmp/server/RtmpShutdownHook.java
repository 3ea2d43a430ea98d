/*
 * Shutdown-hook thread for one RTMP listener: it logs the local address, closes the channel and
 * waits until the close finishes. Only then does it release the bootstrap's external resources, so
 * the thread pools are freed after the channel stops using them.
 */
package com.norvanix.server.rtmp.rtmp.server;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes one RTMP listening channel and the bootstrap's resources when the JVM stops.
 */
public class RtmpShutdownHook extends Thread {

    private static final Logger log = LoggerFactory.getLogger(RtmpShutdownHook.class);

    private final ServerBootstrap bootstrap;
    private final Channel channel;

    public RtmpShutdownHook(ServerBootstrap bootstrap, Channel channel) {
        super("RTMP-Shutdown");
        this.bootstrap = bootstrap;
        this.channel = channel;
    }

    @Override
    public void run() {
        log.info("Stop RTMP on " + channel.getLocalAddress());
        channel.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
    }
}
