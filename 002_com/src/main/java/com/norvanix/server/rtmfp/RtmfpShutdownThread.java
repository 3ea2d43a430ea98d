/*
 * Thread that, when run, shuts down the sessions through the SessionManager singleton and then
 * closes the channel it was given.
 */
package com.norvanix.server.rtmfp;

import com.norvanix.server.rtmfp.session.SessionManager;

import org.jboss.netty.bootstrap.Bootstrap;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread to shutdown RTMFP
 */
public class RtmfpShutdownThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger("ShutdownHandler");

    private Bootstrap bootstrap;
    private Channel channel;

    @Override
    public void run() {
        LOG.info("Shutting down RTMFP Connections");

        // Sessions are shut down before the channel is closed. Reversing the order would close the
        // channel while sessions were still being shut down.
        SessionManager.getInstance().shutdown();

        // Close the channel.
        channel.close();

        LOG.info("RTMFP connections closed");
    }

    /**
     * Both references are stored for run. Only the channel is used there.
     */
    public RtmfpShutdownThread(Bootstrap bootstrap, Channel channel) {
        this.bootstrap = bootstrap;
        this.channel = channel;
    }
}
