/*
 * Builds a fresh pipeline for each connection, so no handler instance or its state is shared
 * between clients.
 */
package com.norvanix.server.rtmp.rtmp.server;

import com.norvanix.server.rtmp.rtmp.RtmpDecoder;
import com.norvanix.server.rtmp.rtmp.RtmpEncoder;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

/**
 * Pipeline of one RTMP server connection: handshake, chunk decoder and encoder, then the
 * connection's handler.
 */
public class RtmpPipelineFactory implements ChannelPipelineFactory {

    @Override
    public ChannelPipeline getPipeline() {
        // Netty passes inbound events first to last and outbound writes last to first. Incoming
        // bytes therefore meet the handshaker and decoder before the handler, and the handler's
        // writes reach the encoder on their way out.
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("handshaker", new ServerHandshaker());
        pipeline.addLast("decoder", new RtmpDecoder());
        pipeline.addLast("encoder", new RtmpEncoder());
        pipeline.addLast("handler", new RtmpServerHandler());
        return pipeline;
    }
}
