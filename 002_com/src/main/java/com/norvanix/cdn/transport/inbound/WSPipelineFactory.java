/*
 * Builds a new Netty pipeline for each accepted connection, in this order: a TLS server handler
 * when a context was given, the read timeout handler when a positive timeout was given, the HTTP
 * request decoder, a chunk aggregator, the response encoder, and a new WSServerHandler. The
 * handler is told whether TLS is on by whether the context is non-null.
 */
package com.norvanix.cdn.transport.inbound;

import com.norvanix.cdn.security.CDNSecurityService;
import com.norvanix.cdn.transport.inbound.client.CDNClients;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.HashedWheelTimer;

/**
 * Pipeline of the inbound CDN listener: optional TLS and read timeout, HTTP codec for the WebSocket
 * handshake, then {@link WSServerHandler}.
 */
public class WSPipelineFactory implements ChannelPipelineFactory {
    private final CDNClients clients;
    private final SSLContext sslContext;
    private final CDNSecurityService securityService;
    /**
     * Created once in the constructor and added to every pipeline, so all connections share one
     * handler and one timer. It stays null when readTimeoutSec is 0 or negative.
     */
    private ReadTimeoutHandler readTimeoutHandler;

    /**
     * @param sslContext     server TLS context, null for plain ws
     * @param readTimeoutSec read timeout in seconds, 0 for none
     */
    public WSPipelineFactory(CDNClients clients, SSLContext sslContext, CDNSecurityService securityService, int readTimeoutSec) {
        this.clients = clients;
        this.sslContext = sslContext;
        this.securityService = securityService;
        if (readTimeoutSec > 0) {
            this.readTimeoutHandler = new ReadTimeoutHandler(new HashedWheelTimer(), readTimeoutSec);
        }
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        if (sslContext != null) {
            // A new engine is needed for each connection because an SSLEngine holds the state of a
            // single TLS session. Server mode makes it wait for the client's hello.
            SSLEngine engine = sslContext.createSSLEngine();
            engine.setUseClientMode(false);
            pipeline.addLast("ssl", new SslHandler(engine));
        }
        if (readTimeoutHandler != null) {
            pipeline.addLast("timer", readTimeoutHandler);
        }
        pipeline.addLast("decoder", new HttpRequestDecoder());
        // Joins a chunked request into one message with at most 65536 bytes of content before the
        // handler sees it.
        pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
        pipeline.addLast("encoder", new HttpResponseEncoder());
        pipeline.addLast("handler", new WSServerHandler(clients, sslContext != null, securityService));
        return pipeline;
    }
}
