/*
 * Builds a new pipeline for each channel. Inbound bytes are split into frames by their 2-byte
 * length prefix, demultiplexed by a fresh MuxDecoder, and delivered to the handler given to the
 * constructor. Netty sends downstream events from the last handler towards the first, so writes
 * from the handler pass through MuxEncoder first and then LengthFieldEncoder, which adds the
 * prefix. The same handler instance is added to every pipeline this factory creates.
 */
package com.norvanix.ice.mux;

import org.ice4j.stack.StunStack;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;

public class MuxPipelineFactory implements ChannelPipelineFactory {

    /**
     * These names let other code find or replace these handlers in a built pipeline.
     */
    public static final String LENGTH_DECODER = "length_decoder";
    public static final String MUX_DECODER = "mux_decoder";
    public static final String LENGTH_ENCODER = "length_encoder";
    public static final String MUX_ENCODER = "mux_encoder";

    private SimpleChannelUpstreamHandler handler;
    private StunStack stack;

    public MuxPipelineFactory(SimpleChannelUpstreamHandler handler, StunStack stack) {
        this.handler = handler;
        this.stack = stack;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        MuxChannelPipeline pipeline = new MuxChannelPipeline();
        // inbound length decoder
        // frames up to 1600 bytes with a 2-byte length prefix at offset 0, which is stripped
        pipeline.addLast(LENGTH_DECODER, new LengthFieldBasedFrameDecoder(1600, 0, 2, 0, 2));

        // inbound mux decoder
        pipeline.addLast(MUX_DECODER, new MuxDecoder());

        // outbound length encoder
        pipeline.addLast(LENGTH_ENCODER, new LengthFieldEncoder());

        pipeline.addLast(MUX_ENCODER, new MuxEncoder(stack));

        // Added last so that it receives MuxDecoder's decoded objects, and so that its writes pass
        // through both encoders.
        pipeline.addLast("handler", handler);
        return pipeline;
    }
}
