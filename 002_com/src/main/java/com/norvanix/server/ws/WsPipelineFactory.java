package com.norvanix.server.ws;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.ws.certificates.SslContextManager;

import java.util.concurrent.TimeUnit;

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
 * Pipeline of the client WebSocket listeners: TLS (wss, keystore of SslContextManager), an
 * optional read timeout, HTTP for the upgrade, then the WebSocket handler.
 */
public class WsPipelineFactory implements ChannelPipelineFactory {

	private final boolean ssl;
	private final HashedWheelTimer timer;

	/**
	 * @param timer timer of the read timeout, null for none
	 */
	public WsPipelineFactory(boolean ssl, HashedWheelTimer timer) {
		this.ssl = ssl;
		this.timer = timer;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		if (ssl) {
			// A new SSLEngine for each connection, because an engine holds the TLS state of a
			// single connection.
			SSLEngine engine = SslContextManager.getInstance().getServerContext().createSSLEngine();
			engine.setUseClientMode(false);
			// TLS comes first so every later handler sees decrypted bytes.
			pipeline.addLast("ssl", new SslHandler(engine));
		}
		if (timer != null) {
			// A client that stays silent through all keep-alive probes is dropped.
			long timeoutMs = (long) Settings.KEEP_ALIVE_SERVER.getValue() * (Settings.KEEP_ALIVE_PROBES.getValue() + 1);
			pipeline.addLast("timer", new ReadTimeoutHandler(timer, timeoutMs, TimeUnit.MILLISECONDS));
		}
		pipeline.addLast("decoder", new HttpRequestDecoder());
		// Joins chunked requests up to 64 KiB; larger bodies are rejected.
		pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
		pipeline.addLast("encoder", new HttpResponseEncoder());
		pipeline.addLast("handler", new WsServerHandler(ssl));
		return pipeline;
	}
}
