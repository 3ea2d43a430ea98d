/*
 * Builds a Netty pipeline over a DatagramSocket that handles session packets and raw data on one
 * channel. Each stage pairs a session part with a data part: CombinedDecoder and CombinedEncoder
 * wrap the session and data codecs. CombinedHandler wraps a SessionChannelHandler bound to the
 * MediaSession dispatcher and a DataChannelHandler bound to the MediaDataHandler. With a
 * DtlsConnection the session codecs get its packet transformer and the data codecs its raw
 * transformer; without one, the no-argument codecs are used.
 */
package com.norvanix.transport.pipeline;

import com.norvanix.dtls.DtlsConnection;
import com.norvanix.media.transport.udp.DatagramPipeline;
import com.norvanix.media.codec.CombinedDecoder;
import com.norvanix.media.codec.CombinedEncoder;
import com.norvanix.media.codec.CombinedHandler;
import com.norvanix.media.codec.data.DataDecoder;
import com.norvanix.media.codec.data.DataEncoder;
import com.norvanix.media.codec.data.DataChannelHandler;
import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.media.codec.session.SessionDecoder;
import com.norvanix.media.session.api.MediaSession;
import com.norvanix.media.codec.session.SessionEncoder;
import com.norvanix.media.codec.session.SessionChannelHandler;

import java.net.DatagramSocket;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SessionPipelineFactory provides netty pipeline factory for sessions,
 * combining UDP and raw packet processing
 */
public class SessionPipelineFactory implements ChannelPipelineFactory
{
  private final static Logger LOG = LoggerFactory.getLogger(SessionPipelineFactory.class);
  private final MediaSession dispatcher;
  private final MediaDataHandler cache;
  private final OrderedMemoryAwareThreadPoolExecutor executor;
  private final DtlsConnection config;
  /**
   * Set by setSocket after construction; each getPipeline reads its current value.
   */
  private DatagramSocket socket;

  public SessionPipelineFactory(
      OrderedMemoryAwareThreadPoolExecutor executor,
      MediaSession dispatcher, MediaDataHandler cache,
      DtlsConnection conf) {
    this.executor = executor;
    this.dispatcher = dispatcher;
    this.cache = cache;
    this.config = conf;
  }

  public void setSocket(DatagramSocket socket) {
    this.socket = socket;
  }

  @Override
  public ChannelPipeline getPipeline() throws Exception {
    // Uses the socket last given to setSocket.
    ChannelPipeline pipline = new DatagramPipeline(socket);

    if (config == null) {
      pipline.addLast("decoder", new CombinedDecoder(new SessionDecoder(), new DataDecoder()));
      pipline.addLast("encoder", new CombinedEncoder(new SessionEncoder(), new DataEncoder()));
    } else {
      pipline.addLast("decoder", new CombinedDecoder(new SessionDecoder(config.getPacketTransformer()),
              new DataDecoder(config.getRawTransformer())));
      pipline.addLast("encoder", new CombinedEncoder(new SessionEncoder(config.getPacketTransformer()),
              new DataEncoder(config.getRawTransformer())));
    }
    if (executor != null) {
      // Inserted between codecs and handler, so decoding stays on the I/O thread while both
      // handlers run on the ordered pool.
      pipline.addLast("executorHandler", new ExecutionHandler(executor));
    }
    // New handler objects are made per pipeline, while the dispatcher and cache are shared by all
    // of them.
    pipline.addLast("handler",
            new CombinedHandler(new SessionChannelHandler(dispatcher),
                    new DataChannelHandler(cache)));
    return pipline;
  }

}
