package com.norvanix.server.http;

import com.norvanix.server.ws.certificates.SslContextManager;

import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;

/**
 * Pipeline of the HTTP and HTTPS listeners (REST API, admin, records, static files): optional TLS
 * with the keystore of SslContextManager, HTTP codec, chunked file writes, then HttpServerHandler.
 */
public class HttpPipelineFactory implements ChannelPipelineFactory {
    private static final int MAX_CONTENT_LENGTH = 65536;

    private final boolean ssl;

    public HttpPipelineFactory(boolean ssl) {
        this.ssl = ssl;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();
        // TLS sits in front of the codec so the decoder sees plain HTTP. The engine is built per
        // channel from the shared server context.
        if (ssl) {
            SSLEngine engine = SslContextManager.getInstance().getServerContext().createSSLEngine();
            engine.setUseClientMode(false);
            pipeline.addLast("ssl", new SslHandler(engine));
        }
        pipeline.addLast("decoder", new HttpRequestDecoder());
        // Request bodies are joined up to 65536 bytes. Larger bodies are refused by the aggregator
        // and never reach HttpServerHandler.
        pipeline.addLast("aggregator", new HttpChunkAggregator(MAX_CONTENT_LENGTH));
        pipeline.addLast("encoder", new HttpResponseEncoder());
        // record files are written as ChunkedFile (StreamHttpResponseInjector)
        pipeline.addLast("chunked", new ChunkedWriteHandler());
        // The handler is last, so its writes pass ChunkedWriteHandler, the encoder and then TLS on
        // the way out.
        pipeline.addLast("handler", new HttpServerHandler());
        return pipeline;
    }
}
