package com.norvanix.transport.pipeline;

import com.norvanix.dtls.DtlsConnection;
import com.norvanix.media.transport.udp.DatagramPipeline;
import com.norvanix.media.codec.CompositeDecoder;
import com.norvanix.media.codec.CompositeEncoder;
import com.norvanix.media.codec.CompositeHandler;
import com.norvanix.media.codec.raw.RawDecoder;
import com.norvanix.media.codec.raw.RawEncoder;
import com.norvanix.media.codec.raw.RawHandler;
import com.norvanix.media.codec.raw.RawPacketCache;
import com.norvanix.media.codec.udp.UdpDecoder;
import com.norvanix.media.codec.udp.UdpDispatcher;
import com.norvanix.media.codec.udp.UdpEncoder;
import com.norvanix.media.codec.udp.UdpHandler;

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
  private final UdpDispatcher dispatcher;
  private final RawPacketCache cache;
  private final OrderedMemoryAwareThreadPoolExecutor executor;
  private final DtlsConnection config;
  private DatagramSocket socket;

  public SessionPipelineFactory(
      OrderedMemoryAwareThreadPoolExecutor executor,
      UdpDispatcher dispatcher, RawPacketCache cache,
      DtlsConnection conf) {
    this.executor = executor;
    this.dispatcher = dispatcher;
    this.cache = cache;
    this.config = conf;
  }

  /**
   * Must be set before the first getPipeline call; until then pipelines get a null socket.
   */
  public void setSocket(DatagramSocket socket) {
    this.socket = socket;
  }

  @Override
  public ChannelPipeline getPipeline() throws Exception {
    ChannelPipeline pipline = new DatagramPipeline(socket);

    // Both the UDP and raw codecs take their transformers from the same DtlsConnection. Without
    // one, both are built with no transformer.
    if (config == null) {
      pipline.addLast("decoder", new CompositeDecoder(new UdpDecoder(), new RawDecoder()));
      pipline.addLast("encoder", new CompositeEncoder(new UdpEncoder(), new RawEncoder()));
    } else {
      // The UDP side uses the packet transformer and the raw side uses the raw transformer, so
      // keep the decoder and encoder pairs matched.
      pipline.addLast("decoder", new CompositeDecoder(new UdpDecoder(config.getPacketTransformer()),
              new RawDecoder(config.getRawTransformer())));
      pipline.addLast("encoder", new CompositeEncoder(new UdpEncoder(config.getPacketTransformer()),
              new RawEncoder(config.getRawTransformer())));
    }
    // When the executor is null, handlers run on the I/O thread that decoded the packet.
    if (executor != null) {
      pipline.addLast("executorHandler", new ExecutionHandler(executor));
    }
    // This is added after the codecs and after the optional executor, so composite handlers always
    // see decoded packets.
    pipline.addLast("handler",
            new CompositeHandler(new UdpHandler(dispatcher),
                    new RawHandler(cache)));
    return pipline;
  }

}
