/*
 * Builds a Netty 3 pipeline for session traffic only, on the socket set through setSocket. Each
 * pipeline gets a session decoder and encoder, an optional ExecutionHandler, then a
 * SessionChannelHandler over the MediaSession. setSocket must come before getPipeline, and each
 * call builds fresh handlers.
 */
package com.norvanix.congestion.pipeline;

import com.norvanix.media.session.api.MediaSession;
import com.norvanix.media.codec.session.SessionChannelHandler;
import com.norvanix.media.codec.session.SessionDecoder;
import com.norvanix.media.codec.session.SessionEncoder;
import com.norvanix.media.transport.udp.DatagramPipeline;
import com.norvanix.srtp.MuxParams;

import java.net.DatagramSocket;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

public class SimplePipelineFactory implements ChannelPipelineFactory {
	private final OrderedMemoryAwareThreadPoolExecutor executor;
	private final MediaSession sessionHandler;
	private final MuxParams settings;
	private DatagramSocket socket;

	public SimplePipelineFactory(OrderedMemoryAwareThreadPoolExecutor executor, 
			MediaSession sessionHandler, MuxParams settings) {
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

        // Null settings fall back to the codecs' no-argument constructors rather than passing null
        // params.
        if (settings == null) {
			pipeline.addLast("decoder", new SessionDecoder());
			pipeline.addLast("encoder", new SessionEncoder());
        } else {
			pipeline.addLast("decoder", new SessionDecoder(settings.getSessionParams()));
			pipeline.addLast("encoder", new SessionEncoder(settings.getSessionParams()));
	    }

        // The ordered executor keeps per-channel event order while moving handler work off the I/O
        // thread; decoding still runs before the hand-off.
        if (executor != null) {
            pipeline.addLast("executorHandler", new ExecutionHandler(executor));
        }

        pipeline.addLast("handler", new SessionChannelHandler(sessionHandler));
        
        return pipeline;
	}
}
