/*
 * Builds a Netty 3 pipeline that carries both session and data-channel traffic over one datagram
 * socket. Each pipeline gets combined decoder and encoder pairs, an optional ExecutionHandler, and
 * a CombinedHandler. That handler passes session events to the MediaSession and data events to the
 * bitrate handler. Codec params come from MuxParams when given, otherwise from the codecs'
 * defaults, and the socket must be set before pipelines are requested.
 */
package com.norvanix.congestion.pipeline;

import com.norvanix.media.codec.CombinedDecoder;
import com.norvanix.media.codec.CombinedEncoder;
import com.norvanix.media.codec.CombinedHandler;
import com.norvanix.media.codec.data.DataChannelHandler;
import com.norvanix.media.codec.data.DataDecoder;
import com.norvanix.media.codec.data.DataEncoder;
import com.norvanix.media.session.handler.MediaDataHandler;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EstimatingPipelineFactory implements ChannelPipelineFactory {
	private static final Logger LOG = LoggerFactory.getLogger(EstimatingPipelineFactory.class);
	
	private final OrderedMemoryAwareThreadPoolExecutor executor;
	private final MediaSession sessionHandler;
	private final MediaDataHandler bitrateHandler;
	private final MuxParams settings;
	private DatagramSocket socket;

	public EstimatingPipelineFactory(OrderedMemoryAwareThreadPoolExecutor executor, 
            MediaSession sessionHandler, MediaDataHandler bitrateHandler,
            MuxParams settings) {
		this.executor = executor;
		this.sessionHandler = sessionHandler;
		this.bitrateHandler = bitrateHandler;
		this.settings = settings;
	}

	public void setSocket(DatagramSocket socket) {
		this.socket = socket;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = new DatagramPipeline(socket);

		// Null settings select the no-argument codec constructors; otherwise the session and data
		// codecs each get their own params from the same MuxParams.
		if (settings == null) {
			pipeline.addLast("decoder", new CombinedDecoder(new SessionDecoder(), new DataDecoder()));
			pipeline.addLast("encoder", new CombinedEncoder(new SessionEncoder(), new DataEncoder()));
		} else {
			pipeline.addLast("decoder", new CombinedDecoder(new SessionDecoder(settings.getSessionParams()),
					new DataDecoder(settings.getDataParams())));
			pipeline.addLast("encoder", new CombinedEncoder(new SessionEncoder(settings.getSessionParams()),
					new DataEncoder(settings.getDataParams())));
		}

		// Without an executor, handlers run on the I/O thread; with one, the ExecutionHandler
		// after the codecs moves only handler work onto ordered pool threads.
		if (executor != null) {
			pipeline.addLast("executorHandler", new ExecutionHandler(executor));
		}
        
        // Both channel handlers share one pipeline slot, so the handler name matches the
        // single-protocol factories.
        pipeline.addLast("handler", new CombinedHandler(new SessionChannelHandler(sessionHandler),
        		new DataChannelHandler(bitrateHandler)));
        
        return pipeline;
	}
}
