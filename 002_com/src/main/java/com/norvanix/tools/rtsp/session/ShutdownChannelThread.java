/*
 * Runs as a separate thread that closes the given channel and then logs that the server closed,
 * without waiting for the close to finish.
 */
package com.norvanix.tools.rtsp.session;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownChannelThread extends Thread {
    private static final Logger LOGGER = LoggerFactory.getLogger("ShutdownHandler");
    private Channel channel;

    @Override
    public void run() {
        channel.close();
        LOGGER.info("Rtsp Pcap server closed");
    }

    public ShutdownChannelThread(Channel channel) {
        this.channel = channel;
    }
}
