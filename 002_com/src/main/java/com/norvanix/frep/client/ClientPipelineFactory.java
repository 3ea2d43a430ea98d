/*
 * Builds each client connection's pipeline. Inbound bytes are cut into length-prefixed frames,
 * decoded into packets and passed to the one shared handler, and outbound packets are encoded to
 * buffers.
 */
package com.norvanix.frep.client;

import com.norvanix.frep.server.FrepDecoder;
import com.norvanix.frep.server.FrepEncoder;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;

/**
 * Netty pipeline factory
 */
public class ClientPipelineFactory implements ChannelPipelineFactory {
    private final SimpleChannelUpstreamHandler handler;

    public ClientPipelineFactory(SimpleChannelUpstreamHandler handler) {
        this.handler = handler;
    }

    @Override
    public ChannelPipeline getPipeline() {
        ChannelPipeline pipeline = Channels.pipeline();
        // A frame is at most 2000 bytes. The 2-byte length follows a 1-byte lead and counts only
        // the bytes after it, so a length of 10 gives a 13-byte frame.
        pipeline.addLast("length_decoder", new LengthFieldBasedFrameDecoder(2000, 1, 2));
        pipeline.addLast("frep_decoder", new FrepDecoder());
        pipeline.addLast("frep_encoder", new FrepEncoder());
        pipeline.addLast("handler", handler);
        return pipeline;
    }
}
