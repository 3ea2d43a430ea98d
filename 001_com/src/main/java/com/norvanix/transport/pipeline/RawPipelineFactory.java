/*
 * Builds a Netty pipeline over a DatagramSocket for non-session data. A DataDecoder and
 * DataEncoder share the connection's raw transformer, followed by an optional ExecutionHandler and
 * a DataChannelHandler feeding the shared MediaDataHandler. Each getPipeline call makes new codec
 * and handler instances but reuses the same cache, executor and socket.
 */
package com.norvanix.transport.pipeline;

import com.norvanix.dtls.DtlsConnection;
import com.norvanix.media.transport.udp.DatagramPipeline;
import com.norvanix.media.codec.data.DataDecoder;
import com.norvanix.media.codec.data.DataEncoder;
import com.norvanix.media.codec.data.DataChannelHandler;
import com.norvanix.media.session.handler.MediaDataHandler;

import java.net.DatagramSocket;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

/**
 * RawPipelineFactory provides netty pipeline factory for any kind of packets
 * without any particular packet processing.
 */
public class RawPipelineFactory implements ChannelPipelineFactory
{
  private final MediaDataHandler cache;
  private final OrderedMemoryAwareThreadPoolExecutor executor;
  private final DtlsConnection config;
  /**
   * Set by setSocket after construction; getPipeline uses the value held at that moment, null if
   * none was set.
   */
  private DatagramSocket socket;

  public RawPipelineFactory(
      OrderedMemoryAwareThreadPoolExecutor executor,
      MediaDataHandler cache, DtlsConnection conf) {
    this.executor = executor;
    this.cache = cache;
    this.config = conf;
  }

  public void setSocket(DatagramSocket socket) {
    this.socket = socket;
  }

  @Override
  public ChannelPipeline getPipeline() throws Exception {
    ChannelPipeline pipline = new DatagramPipeline(socket);
    // Without a DtlsConnection both codecs get a null transformer.
    pipline.addLast("decoder", new DataDecoder(config != null ? config.getRawTransformer() : null));
    pipline.addLast("encoder", new DataEncoder(config != null ? config.getRawTransformer() : null));
    if (executor != null) {
      // Placed after the codecs, so decoding stays on the I/O thread and only the handler runs on
      // the pool, which keeps per-channel order.
      pipline.addLast("executorHandler", new ExecutionHandler(executor));
    }
    pipline.addLast("handler", new DataChannelHandler(cache));
    return pipline;
  }

}
