/*
 * Builds each channel pipeline. An ExecutionHandler on the shared executor comes first, then the
 * RTMFP decoder and encoder, then the handler that receives decoded messages.
 */
package com.norvanix.server.rtmfp;

import com.norvanix.server.rtmfp.decoder.RtmfpDecoder;
import com.norvanix.server.rtmfp.encoder.RtmfpEncoder;
import com.norvanix.server.rtmfp.handler.RtmfpHandler;

import java.util.concurrent.ThreadPoolExecutor;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.execution.ExecutionHandler;

/**
 * Builds the RTMFP channel pipeline.
 */
public class RtmfpPipelineFactory implements ChannelPipelineFactory {
    /**
     * This one executor is shared by every pipeline the factory creates.
     */
    private ThreadPoolExecutor executor = null;

    public RtmfpPipelineFactory(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        // Create a default pipeline implementation.
        ChannelPipeline pipeline = Channels.pipeline();

        // Placed first, so upstream events move to the executor's threads before decoding.
        // Decoding and handling then run off the I/O thread.
        pipeline.addLast("pipelineExecutor", new ExecutionHandler(executor));

        // Обработчик для декодирования RTMFP сообщений
        pipeline.addLast("RTMFPDecoder", new RtmfpDecoder());
        // Downstream events travel from the last handler toward the first, so writes made by
        // RTMFPHandler pass this encoder before they reach the execution handler.
        pipeline.addLast("RTMFPEncoder", new RtmfpEncoder());

        // Обработчик для полученных пакетов, для декодированных RTMFP сообщений
        pipeline.addLast("RTMFPHandler", new RtmfpHandler());

        return pipeline;
    }
}
