/*
 * Builds each accepted channel's pipeline, with a new ServerHandler bound to the shared
 * SessionManager.
 */
package com.norvanix.frep.server;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;

/**
 * Netty pipeline factory
 */
public class ServerPipelineFactory implements ChannelPipelineFactory {

    private final SessionManager sessionManager;

    public ServerPipelineFactory(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public ChannelPipeline getPipeline() {
        ChannelPipeline pipeline = Channels.pipeline();
        // A frame is at most 5000 bytes. The 2-byte length after a 1-byte lead counts the whole
        // frame, hence the -3, so a length of 10 gives a 10-byte frame; nothing is stripped.
        pipeline.addLast("length_decoder", new LengthFieldBasedFrameDecoder(5000, 1, 2, -3, 0));
        pipeline.addLast("frep_decoder", new FrepDecoder());
        pipeline.addLast("frep_encoder", new FrepEncoder());
        pipeline.addLast("handler", new ServerHandler(sessionManager));
        return pipeline;
    }
}
