/*
 * Builds a Netty pipeline over a DatagramSocket for session packets only. It holds a
 * SessionDecoder and SessionEncoder, an optional ExecutionHandler, and a SessionChannelHandler
 * bound to the shared MediaSession dispatcher, mirroring SessionPipelineFactory without the data
 * path.
 */
package com.norvanix.transport.pipeline;

import com.norvanix.dtls.DtlsConnection;
import com.norvanix.media.transport.udp.DatagramPipeline;
import com.norvanix.media.codec.session.SessionDecoder;
import com.norvanix.media.session.api.MediaSession;
import com.norvanix.media.codec.session.SessionEncoder;
import com.norvanix.media.codec.session.SessionChannelHandler;

import java.net.DatagramSocket;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

public class UdpPipelineFactory implements ChannelPipelineFactory {
    private final MediaSession dispatcher;
    private final OrderedMemoryAwareThreadPoolExecutor executor;
    private final DtlsConnection config;
    /**
     * Set by setSocket after construction; each getPipeline reads its current value.
     */
    private DatagramSocket socket;

    public UdpPipelineFactory(
            OrderedMemoryAwareThreadPoolExecutor executor,
            MediaSession dispatcher, DtlsConnection conf) {
        this.executor = executor;
        this.dispatcher = dispatcher;
        this.config = conf;
    }

    public void setSocket(DatagramSocket socket) {
        this.socket = socket;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipline = new DatagramPipeline(socket);

        if (config == null) {
            pipline.addLast("decoder", new SessionDecoder());
            pipline.addLast("encoder", new SessionEncoder());
        } else {
            // With a DtlsConnection both codecs share its packet transformer; without one they are
            // built with their no-argument constructors.
            pipline.addLast("decoder", new SessionDecoder(config.getPacketTransformer()));
            pipline.addLast("encoder", new SessionEncoder(config.getPacketTransformer()));
        }
        if (executor != null) {
            // Only added when a pool is given; otherwise the handler runs on the I/O thread.
            pipline.addLast("executorHandler", new ExecutionHandler(executor));
        }
        pipline.addLast("handler",  new SessionChannelHandler(dispatcher));
        return pipline;
    }
}
