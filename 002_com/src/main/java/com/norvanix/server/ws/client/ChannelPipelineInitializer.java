package com.norvanix.server.ws.client;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.HashedWheelTimer;

/**
 * Builds the Netty pipeline for each client WebSocket connection. In order it holds optional TLS,
 * an optional read timeout, an HTTP request encoder, chunk aggregation up to 65536 bytes, an HTTP
 * response decoder, and a WebSocketClientHandler. That handler ties the channel to its session
 * through the registry. The handshaker and the timeout handler are created outside getPipeline and
 * reused by every pipeline this factory builds.
 */
class ChannelPipelineInitializer implements ChannelPipelineFactory {
    public static final String WS_ENCODER = "ws-encoder";

    private final SSLContext sslContext;
    private final WebSocketClientHandshaker handshaker;
    private final SessionRegistry registry;
    /**
     * Stays null when readTimeout is zero or negative, and then no "timer" handler is added.
     */
    private ReadTimeoutHandler readTimeoutHandler;

    public ChannelPipelineInitializer(SSLContext sslContext, WebSocketClientHandshaker handshaker, SessionRegistry registry, HashedWheelTimer timer, int readTimeout) {
        this.sslContext = sslContext;
        this.handshaker = handshaker;
        this.registry = registry;
        if (readTimeout > 0) {
            // The timeout is in seconds. When nothing is read for that long, the handler raises an
            // exception that WebSocketClientHandler turns into a FAILED session.
            this.readTimeoutHandler = new ReadTimeoutHandler(timer, readTimeout);
        }
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();

        addSslHandler(pipeline);
        if (readTimeoutHandler != null) {
            pipeline.addLast("timer", readTimeoutHandler);
        }
        pipeline.addLast("encoder", new HttpRequestEncoder());
        pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
        pipeline.addLast("decoder", new HttpResponseDecoder());
        pipeline.addLast("handler", new WebSocketClientHandler(handshaker, registry));
        return pipeline;
    }

    private void addSslHandler(ChannelPipeline pipeline) {
        // TLS is added only when a context was given; the URI scheme is not consulted here.
        if (sslContext != null) {
            SSLEngine engine = sslContext.createSSLEngine();
            // Client mode makes the engine open the TLS handshake as the connecting side.
            engine.setUseClientMode(true);
            pipeline.addLast("ssl", new SslHandler(engine));
        }
    }
}
