package com.norvanix.rtsp;

import com.norvanix.rtsp.codec.RtspResponseHandler;
import com.norvanix.rtsp.decoder.RtspDecoder;
import com.norvanix.server.client.IClient;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.rtsp.RtspRequestEncoder;

/**
 * Pipeline of the RTSP pull agent's connection: responses, server requests and interleaved
 * frames in, requests out, then the agent's response handler.
 */
public class RtspPipelineFactory implements ChannelPipelineFactory {

    private final IClient agent;

    public RtspPipelineFactory(IClient agent) {
        this.agent = agent;
    }

    @Override
    public ChannelPipeline getPipeline() {
        // A new pipeline per channel, because the FrameDecoder keeps partly received bytes per
        // connection.
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("decoder", new RtspDecoder());
        pipeline.addLast("encoder", new RtspRequestEncoder());
        // The handler sits after the decoder, so it receives InterleavedFrame and decoded requests
        // and responses, not raw bytes.
        pipeline.addLast("handler", new RtspResponseHandler(agent));
        return pipeline;
    }
}
