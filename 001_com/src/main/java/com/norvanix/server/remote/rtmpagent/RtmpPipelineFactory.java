/*
 * Builds the Netty channel pipeline for an outgoing RTMP connection. When the connection is
 * secure, a client-mode SSL handler comes first, so the handshake and every RTMP message go
 * through TLS. Next come the handshaker using the connection's options, the decoder and encoder,
 * and the handler that passes events back to the RtmpConnection.
 */
package com.norvanix.server.remote.rtmpagent;

import javax.net.ssl.SSLEngine;

import com.norvanix.server.remote.rtmp.RtmpConnection;
import com.norvanix.server.remote.rtmp.RtmpHandler;
import com.norvanix.server.remote.rtmp.RtmpHandshaker;
import com.norvanix.server.rtmp.rtmp.RtmpDecoder;
import com.norvanix.server.rtmp.rtmp.RtmpEncoder;
import com.norvanix.server.ws.certificates.SslContextManager;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtmpPipelineFactory implements ChannelPipelineFactory {

    private final static Logger log = LoggerFactory.getLogger(RtmpPipelineFactory.class);
    private final RtmpConnection server;

    public RtmpPipelineFactory(RtmpConnection server) {
        this.server = server;
    }

    @Override
    public ChannelPipeline getPipeline() {
        // Create a default pipeline implementation.
        ChannelPipeline pipeline = Channels.pipeline();

        // SSL must be first, so incoming bytes are decrypted before the handshaker and outgoing
        // ones encrypted last.
        if (server.isSecureConnection()) {
            addSslHandler(pipeline);
        }
        pipeline.addLast("handshaker", new RtmpHandshaker(server.getOptions()));
        pipeline.addLast("decoder", new RtmpDecoder());
        pipeline.addLast("encoder", new RtmpEncoder());
        pipeline.addLast("handler",  new RtmpHandler(server));

        return pipeline;
    }

    private void addSslHandler(ChannelPipeline pipeline) {
        SSLEngine engine = SslContextManager.getInstance().getClientContext().createSSLEngine();
        // Client mode is needed because this side opens the connection to the remote RTMP server.
        engine.setUseClientMode(true);
        pipeline.addLast("ssl", new SslHandler(engine));
    }

}
