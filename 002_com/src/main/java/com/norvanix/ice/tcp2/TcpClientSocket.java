/*
 * Opens one outgoing TCP connection from a fixed local address using a Netty 3 ClientBootstrap.
 * The pipeline comes from MuxPipelineFactory with this object as its upstream handler, so decoded
 * inbound messages arrive in messageReceived and pass to the StunTcpSocket handler. connect has to
 * succeed before write, the address getters, configureMux or notifyDecoderReady do anything. Until
 * then the channel field is null, and those calls log, return null or do nothing. close shuts the
 * channel, if there is one, and then releases the bootstrap's executors.
 */
package com.norvanix.ice.tcp2;

import com.norvanix.concurrent.NamingThreadFactory;
import com.norvanix.srtp.MuxParams;
import com.norvanix.ice.Component;
import com.norvanix.ice.DecoderReadyEvent;
import com.norvanix.ice.mux.MuxDecoder;
import com.norvanix.ice.mux.MuxEncoder;
import com.norvanix.ice.mux.MuxPipelineFactory;
import com.norvanix.sdk.setting.Settings;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpClientSocket extends SimpleChannelUpstreamHandler implements TcpEndpoint {
	private static final Logger logger = LoggerFactory.getLogger("TcpClient");
	private final ClientBootstrap bootstrap;
	private final StunTcpSocket handler;
	/**
	 * It is volatile because the connect-future listener sets it on a Netty thread, while callers
	 * of write and the getters read it on their own threads. It stays null if the connection
	 * attempt fails.
	 */
	private volatile Channel channel = null;

	public TcpClientSocket(final InetSocketAddress hostAddress, Component component,
						   final StunTcpSocket handler) {
		this.handler = handler;
		ChannelFactory factory;
		// NIO needs a boss pool and a worker pool, while OIO needs only a worker pool. Thread
		// names carry the local address so the threads can be told apart per candidate.
		if (Settings.ICE_TCP_NIO.getValue().booleanValue()) {
			factory = new NioClientSocketChannelFactory(
					Executors.newCachedThreadPool(new NamingThreadFactory("TcpClient-BOSS-" + hostAddress.toString())),
					Executors.newCachedThreadPool(new NamingThreadFactory("TcpClient-" + hostAddress.toString()))
			);
		} else {
			factory = new OioClientSocketChannelFactory(
					Executors.newCachedThreadPool(new NamingThreadFactory("TcpClient-" + hostAddress.toString()))
			);

		}
		bootstrap = new ClientBootstrap(factory);
		// Connection attempts give up after 10000 ms.
		bootstrap.setOption("connectTimeoutMillis", 10000);
		// Binding the local side makes the connection leave from the candidate's own address and
		// not from one the OS picks.
		bootstrap.setOption("localAddress", hostAddress);
		bootstrap.setOption("child.writeBufferHighWaterMark", Settings.ICE_TCP_CHANNEL_HIGH_WATER_MARK.getValue());
		bootstrap.setOption("child.writeBufferLowWaterMark", Settings.ICE_TCP_CHANNEL_LOW_WATER_MARK.getValue());
		// The factory gets this handler and the agent's STUN stack, so every channel built from
		// this bootstrap reports back here.
		bootstrap.setPipelineFactory(new MuxPipelineFactory(this, component.getParentStream().getParentAgent().getStunStack()));
	}

	// Blocks until the connection attempt completes
	public void connect(final String ipAddress, final int port) {
		// bootstrap.connect returns at once with a future, and the latch below turns it into a
		// blocking call.
		ChannelFuture future =  bootstrap.connect(new InetSocketAddress(ipAddress, port));
		CountDownLatch latch = new CountDownLatch(1);
		// The listener runs once, when the attempt finishes either way. The latch is counted down
		// in both branches, so await returns on failure too, leaving channel null.
		future.addListener(f -> {
			if (f.isSuccess()) {
				channel = f.getChannel();
			} else {
				logger.error("Failed to connect to " + ipAddress + " port " + port);
			}
			latch.countDown();
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			logger.error("Failed to connect to " + ipAddress + " port " + port + ", interrupted");
		}
	}

	@Override
	public void messageReceived(ChannelHandlerContext context, MessageEvent e) throws Exception {
		// Every decoded message goes to the StunTcpSocket unchanged, including DecoderReadyEvent
		// injected by notifyDecoderReady.
		handler.messageReceived(context, e);
	}


	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		logger.error("Got exception", e.getCause());
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		logger.info("Channel connected " + ctx.getChannel().getRemoteAddress());
	}

	@Override
	public void write(Object message) {
		// A write before a successful connect is logged and the message is dropped.
		if (channel != null) {
			channel.write(message);
		} else {
			logger.error("Failed to send, channel is not available");
		}
	}
	@Override
	public void close() {
		// The id stays 0 when no channel was ever connected, so the log line still prints a value.
		Integer id = 0;
		if (channel != null) {
			id = channel.getId();
			logger.error("Close channel " + id);
			channel.close();
		}
		logger.error("Release external resources, " + id);
		// This shuts down the factory's executors, so this bootstrap can't be used to connect
		// again.
		bootstrap.releaseExternalResources();
	}


	@Override
	public SocketAddress getRemoteAddress() {
		if (channel != null) {
			return channel.getRemoteAddress();
		}
		return null;
	}

	@Override
	public SocketAddress getLocalAddress() {
		if (channel != null) {
			return channel.getLocalAddress();
		}
		return null;
	}

	@Override
	public void configureMux(MuxParams muxParams) {
		if (channel != null) {
			// This relies on the pipeline holding handlers under the names "mux_decoder" and
			// "mux_encoder". The same RTP and RTCP transformers are set on both the inbound and
			// outbound side.
			MuxDecoder muxDecoder = (MuxDecoder) channel.getPipeline().get("mux_decoder");
			muxDecoder.setSrtpDecoder(muxParams.getRtpTransformer());
			muxDecoder.setSrtcpDecoder(muxParams.getRtcpTransformer());

			MuxEncoder muxEncoder = (MuxEncoder) channel.getPipeline().get("mux_encoder");
			muxEncoder.setRtpTransformer(muxParams.getRtpTransformer());
			muxEncoder.setRtcpTransformer(muxParams.getRtcpTransformer());
		}
	}

	@Override
	public void notifyDecoderReady() {
		if (channel != null) {
			// The event enters at the head of the pipeline as if it had been read from the socket,
			// so upstream handlers and messageReceived see it.
			Channels.fireMessageReceived(channel, new DecoderReadyEvent());
		}
	}


}
