/*
 * Shutdown-hook thread that logs the listening address and closes that channel. It waits
 * uninterruptibly, so the hook does not finish before the close completes. No bootstrap resources
 * are released here.
 */
package com.norvanix.server.rtsp;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes one RTSP listening channel when the JVM stops.
 */
public class RtspShutdownHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(RtspShutdownHandler.class);

    private final Channel channel;

    public RtspShutdownHandler(Channel channel) {
        super("RTSP-Shutdown");
        this.channel = channel;
    }

    @Override
    public void run() {
        log.info("Stop RTSP on " + channel.getLocalAddress());
        channel.close().awaitUninterruptibly();
    }
}
