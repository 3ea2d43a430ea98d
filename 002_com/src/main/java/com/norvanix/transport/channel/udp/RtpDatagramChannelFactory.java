package com.norvanix.transport.channel.udp;

import java.util.concurrent.Executor;

import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;

/**
 * Datagram channels for RTP: blocking channels, each read by a thread of the given executor.
 */
public class RtpDatagramChannelFactory extends OioDatagramChannelFactory {

    /**
     * Each open channel holds one executor thread for its blocking reads.
     */
    public RtpDatagramChannelFactory(Executor workerExecutor) {
        super(workerExecutor);
    }
}
