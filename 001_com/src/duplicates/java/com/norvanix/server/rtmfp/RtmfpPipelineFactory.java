/*
 * Builds the Netty channel pipeline for RTMFP traffic, with one executor shared by every pipeline
 * the factory creates.
 */
package com.norvanix.server.rtmfp;

import com.norvanix.server.rtmfp.decoder.RtmfpDecoder;
import com.norvanix.server.rtmfp.encoder.RtmfpEncoder;
import com.norvanix.server.rtmfp.handler.RtmfpMessageHandler;

import java.util.concurrent.ThreadPoolExecutor;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.execution.ExecutionHandler;

public class RtmfpPipelineFactory implements ChannelPipelineFactory {
    private ThreadPoolExecutor executor = null;

    public RtmfpPipelineFactory(ThreadPoolExecutor execService) {
        executor = execService;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();

        // This handler is added first, so incoming events move onto the executor threads before
        // they are decoded and handled.
        pipeline.addLast("pipelineExecutor", new ExecutionHandler(executor));

        // Incoming events pass the handlers in the order they were added, decoder first and
        // message handler last. Outgoing writes pass them in reverse order, so replies from the
        // handler go through the encoder.
        pipeline.addLast("RTMFPDecoder", new RtmfpDecoder());
        pipeline.addLast("RTMFPEncoder", new RtmfpEncoder());

        pipeline.addLast("RTMFPHandler", new RtmfpMessageHandler());
        return pipeline;
    }
}
