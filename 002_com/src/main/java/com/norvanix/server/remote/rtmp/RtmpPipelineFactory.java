/*
 * Builds the Netty channel pipeline for one outgoing RTMP connection. When the connection is
 * secure, an SSL handler goes first. The RTMP handshaker, decoder, encoder and the handler that
 * serves the connection follow in that order. Inbound bytes are therefore decrypted before the
 * handshake sees them, and encoded outbound bytes are encrypted last.
 */
package com.norvanix.server.remote.rtmp;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norvanix.server.rtmp.rtmp.RtmpDecoder;
import com.norvanix.server.rtmp.rtmp.RtmpEncoder;
import com.norvanix.server.ws.certificates.SslContextManager;

/**
 * Rtmp pipeline factory
 */
public class RtmpPipelineFactory implements ChannelPipelineFactory {
  private static final Logger logger = LoggerFactory.getLogger(RtmpPipelineFactory.class);

  private final RtmpConnection connection;

  public RtmpPipelineFactory(RtmpConnection connection) {
    this.connection = connection;
  }

  @Override
  public ChannelPipeline getPipeline() {
    ChannelPipeline pipeline = Channels.pipeline();
    if (connection.isSecureConnection()) {
      addSslHandler(pipeline);
    }
    // The handshaker gets the connection's options, so each pipeline handshakes for that
    // connection's own target.
    pipeline.addLast("handshaker", new RtmpHandshaker(connection.getOptions()));
    pipeline.addLast("decoder", new RtmpDecoder());
    pipeline.addLast("encoder", new RtmpEncoder());
    // The handler sits last, so it receives decoded RTMP messages and writes go back down through
    // the encoder.
    pipeline.addLast("handler", new RtmpHandler(connection));
    return pipeline;
  }

  private void addSslHandler(ChannelPipeline pipeline) {
    // The client context comes from the shared SslContextManager, and the host and port given here
    // are the peer the engine expects.
    SSLEngine engine = SslContextManager.getInstance().getClientContext().createSSLEngine(
        connection.getOptions().getHost(), connection.getOptions().getPort());
    // The server dials out to the remote RTMP host, so the engine must run in client mode to send
    // the TLS hello, and takes only a certificate that names that host.
    engine.setUseClientMode(true);
    SSLParameters parameters = engine.getSSLParameters();
    parameters.setEndpointIdentificationAlgorithm("HTTPS");
    engine.setSSLParameters(parameters);
    pipeline.addLast("ssl", new SslHandler(engine));
  }
}
