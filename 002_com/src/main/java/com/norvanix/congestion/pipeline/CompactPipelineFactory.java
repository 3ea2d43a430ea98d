/*
 * Builds a Netty 3 pipeline for data-channel traffic only, on the socket given through setSocket.
 * Each pipeline gets a data decoder and encoder, an optional executor hand-off, then a
 * DataChannelHandler wrapping the session handler. The socket is read each time getPipeline runs,
 * so setSocket must come first.
 */
package com.norvanix.congestion.pipeline;

import com.norvanix.media.codec.data.DataChannelHandler;
import com.norvanix.media.codec.data.DataDecoder;
import com.norvanix.media.codec.data.DataEncoder;
import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.media.transport.udp.DatagramPipeline;
import com.norvanix.srtp.MuxParams;

import java.net.DatagramSocket;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

public class CompactPipelineFactory implements ChannelPipelineFactory {
	private final OrderedMemoryAwareThreadPoolExecutor executor;
	private final MediaDataHandler sessionHandler;
	private final MuxParams settings;
	private DatagramSocket socket;

	public CompactPipelineFactory(OrderedMemoryAwareThreadPoolExecutor executor, 
			MediaDataHandler sessionHandler, MuxParams settings) {
		this.executor = executor;
		this.sessionHandler = sessionHandler;
		this.settings = settings;
	}

	public void setSocket(DatagramSocket socket) {
		this.socket = socket;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = new DatagramPipeline(socket);

		// Null settings pass null data params to both codecs, unlike the other factories, which
		// fall back to no-argument constructors.
		pipeline.addLast("decoder", new DataDecoder(settings != null ? settings.getDataParams() : null));
		pipeline.addLast("encoder", new DataEncoder(settings != null ? settings.getDataParams() : null));

		// Placed after the codecs, so decoding stays on the I/O thread and only the handler runs
		// on the ordered executor, which keeps per-channel event order.
		if (executor != null) {
			pipeline.addLast("executorHandler", new ExecutionHandler(executor));
		}
        pipeline.addLast("handler", new DataChannelHandler(sessionHandler));
        
        return pipeline;
	}
}
