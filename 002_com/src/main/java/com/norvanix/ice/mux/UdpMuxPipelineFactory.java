/*
 * Builds the handler chain for each UDP channel: a MuxDecoder first, then a MuxEncoder bound to
 * the given STUN stack, then the supplied upstream handler last. The name constants let other code
 * look up the two codec handlers later, as StunUdpSocket does to install media transformers.
 */
package com.norvanix.ice.mux;

import org.ice4j.stack.StunStack;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * <p>
 * Provides custom channels pipeline that allows handle stun/rtp/rtcp.
 * </p>
 */
public class UdpMuxPipelineFactory implements ChannelPipelineFactory {

    public static final String MUX_DECODER_NAME = "mux_decoder";
    public static final String MUX_ENCODER_NAME = "mux_encoder";

    private SimpleChannelUpstreamHandler handler;
    private StunStack stunStack;

    public UdpMuxPipelineFactory(SimpleChannelUpstreamHandler handler, StunStack stunStack) {
        this.handler = handler;
        this.stunStack = stunStack;
    }

    public ChannelPipeline getPipeline() throws Exception {

        ChannelPipeline pipeline = new MuxChannelPipeline();

        pipeline.addLast(MUX_DECODER_NAME, new MuxDecoder());
        pipeline.addLast(MUX_ENCODER_NAME, new MuxEncoder(stunStack));
        // Every pipeline this factory returns ends in the same handler instance passed to the
        // constructor.
        pipeline.addLast("handler", handler);

        return pipeline;
    }
}
