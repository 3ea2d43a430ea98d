/*
 * Builds a fresh pipeline for each player connection of the pcap RTSP server: inbound bytes are
 * decoded into RTSP requests for the handler, and outbound writes pass back through the encoders.
 */
package com.norvanix.tools.rtsp.session;

import com.norvanix.rtsp.codec.InterleavedFrame;
import com.norvanix.rtsp.decoder.RtspDecoder;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.jboss.netty.handler.codec.rtsp.RtspResponseEncoder;

/**
 * Pipeline of a player connection of the pcap RTSP server: requests in, responses and the
 * replayed (already framed) media out.
 */
public class RtspPipelineFactory implements ChannelPipelineFactory {

    @Override
    public ChannelPipeline getPipeline() {
        ChannelPipeline pipeline = Channels.pipeline();
        // Netty runs upstream handlers first to last and downstream ones last to first, so a write
        // from the handler reaches frameEncoder before the response encoder.
        pipeline.addLast("decoder", new RtspDecoder());
        pipeline.addLast("encoder", new RtspResponseEncoder());
        pipeline.addLast("frameEncoder", new OneToOneEncoder() {
            @Override
            protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) {
                // Turns interleaved media frames into buffers and passes anything else, such as
                // responses, on unchanged to RtspResponseEncoder.
                return msg instanceof InterleavedFrame ? ((InterleavedFrame) msg).toBuffer() : msg;
            }
        });
        pipeline.addLast("handler", new RtspRequestHandler());
        return pipeline;
    }
}
