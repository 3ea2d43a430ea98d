package com.norvanix.media.transport.udp;

import java.net.DatagramSocket;

import org.jboss.netty.channel.DefaultChannelPipeline;

/**
 * Pipeline of a datagram channel that works on an already bound socket (for example one that ICE
 * selected); the channel factory takes the socket from the pipeline.
 */
public class DatagramPipeline extends DefaultChannelPipeline {

    /**
     * This class only holds the socket; nothing here binds, connects or closes it.
     */
    private final DatagramSocket socket;

    public DatagramPipeline(DatagramSocket socket) {
        this.socket = socket;
    }

    public DatagramSocket getSocket() {
        return socket;
    }
}
