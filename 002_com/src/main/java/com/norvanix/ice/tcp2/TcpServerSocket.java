/*
 * Listens on one local address with a Netty 3 ServerBootstrap, giving each accepted connection its
 * own MuxPipelineFactory pipeline with this object as handler. Decoded messages from any
 * connection go to the StunTcpSocket handler. The first connection to deliver a message becomes
 * the nominated one, and write, getRemoteAddress, configureMux and notifyDecoderReady act on that
 * connection alone. Before it exists they do nothing or return null. The listening channel and the
 * opened channels are kept in one group so close can shut them together.
 */
package com.norvanix.ice.tcp2;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.srtp.MuxParams;
import com.norvanix.ice.Component;
import com.norvanix.ice.DecoderReadyEvent;
import com.norvanix.ice.mux.MuxDecoder;
import com.norvanix.ice.mux.MuxEncoder;
import com.norvanix.ice.mux.MuxPipelineFactory;
import com.norvanix.sdk.setting.Settings;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpServerSocket extends SimpleChannelUpstreamHandler implements TcpEndpoint {

	private static final Logger logger = LoggerFactory.getLogger("TcpServer");

	private final ServerBootstrap bootstrap;

	private final Channel serverChannel;

	/**
	 * This is null until the first message arrives. Once set it is never replaced, even if that
	 * connection later closes.
	 */
	private ChannelHandlerContext nominatedContext;

	/**
	 * The group holds the listening channel, added in the constructor, plus each channel opened
	 * through this handler, added in channelOpen.
	 */
	private final ChannelGroup channels;

	private final StunTcpSocket handler;

	TcpServerSocket(InetSocketAddress localInetAddress, Component component, final StunTcpSocket handler) {
		this.handler = handler;
		channels = new DefaultChannelGroup(localInetAddress.toString());
		ChannelFactory factory;
		// Both variants take a boss executor that accepts connections and a worker executor that
		// does the I/O.
		if (Settings.ICE_TCP_NIO.getValue().booleanValue()) {
			factory = new NioServerSocketChannelFactory(
					ExecutorFactory.create("ICE-TCP-BOSS"),
					ExecutorFactory.create("ICE-TCP"));
		} else {
			factory = new OioServerSocketChannelFactory(
					ExecutorFactory.create("ICE-TCP-BOSS"),
					ExecutorFactory.create("ICE-TCP"));

		}
		bootstrap = new ServerBootstrap(factory);

		bootstrap.setPipelineFactory(new MuxPipelineFactory(this, component.getParentStream().getParentAgent().getStunStack()));
		// The child.* options apply to each accepted connection: no Nagle delay, TCP keepalive,
		// socket buffer sizes, and write-buffer watermarks, all taken from settings.
		bootstrap.setOption("child.tcpNoDelay", true);
		bootstrap.setOption("child.keepAlive", true);
        bootstrap.setOption("child.sendBufferSize", Settings.ICE_TCP_SEND_BUFFER_SIZE.getValue());
        bootstrap.setOption("child.receiveBufferSize", Settings.ICE_TCP_RECEIVE_BUFFER_SIZE.getValue());
		bootstrap.setOption("child.writeBufferHighWaterMark", Settings.ICE_TCP_CHANNEL_HIGH_WATER_MARK.getValue());
		bootstrap.setOption("child.writeBufferLowWaterMark", Settings.ICE_TCP_CHANNEL_LOW_WATER_MARK.getValue());
		// Netty 3's ServerBootstrap.bind is synchronous, so a bind failure throws out of the
		// constructor and no object is built.
		serverChannel = bootstrap.bind(localInetAddress);
		// Adding the listening channel to the group lets close stop accepting as well as drop open
		// connections.
		channels.add(serverChannel);
	}

	// The first connection that delivers a message becomes the one used for sending
	@Override
	public void messageReceived(ChannelHandlerContext context, MessageEvent e) throws Exception {
		// Messages from connections that are not nominated still reach the handler, but nothing is
		// ever sent back on those connections.
		if (nominatedContext == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Nominate channel " + context.getChannel().getRemoteAddress());
			}
			nominatedContext = context;
		}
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
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Each child channel is recorded when it opens, before any message, so close reaches
		// connections that never sent anything.
		channels.add(e.getChannel());
	}

	@Override
	public void write(Object message) {
		// The isOpen check means that once the nominated connection closes, every later write is
		// dropped. This is logged only at debug level, and no other connection is tried.
		if (nominatedContext != null && nominatedContext.getChannel().isOpen()) {
			Channels.write(nominatedContext.getChannel(), message);
		} else {
			if (logger.isDebugEnabled()) {
				if (nominatedContext != null) {
					logger.debug("Failed to send, channel " + nominatedContext.getChannel().getLocalAddress() + "/" + nominatedContext.getChannel().getRemoteAddress() + " is not available");
				} else {
					logger.debug("Failed to send, channel is not available");
				}
			}
		}
	}

	@Override
	public void close() {
		// The close waits for every channel to finish closing before the executors are released.
		// Otherwise close operations still pending on those threads would be cut off.
		channels.close().awaitUninterruptibly();
		bootstrap.releaseExternalResources();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		if (nominatedContext != null) {
			return nominatedContext.getChannel().getRemoteAddress();
		}
		return null;
	}

	@Override
	public SocketAddress getLocalAddress() {
		// This comes from the listening socket, so it is known right after construction, before
		// any connection exists.
		return serverChannel.getLocalAddress();
	}

	@Override
	public void configureMux(MuxParams muxParams) {
		// Only the nominated connection's pipeline gets the SRTP transformers. Other accepted
		// connections keep whatever their mux handlers had.
		if (nominatedContext != null) {
			MuxDecoder muxDecoder = (MuxDecoder) nominatedContext.getPipeline().get("mux_decoder");
			muxDecoder.setSrtpDecoder(muxParams.getRtpTransformer());
			muxDecoder.setSrtcpDecoder(muxParams.getRtcpTransformer());

			MuxEncoder muxEncoder = (MuxEncoder) nominatedContext.getPipeline().get("mux_encoder");
			muxEncoder.setRtpTransformer(muxParams.getRtpTransformer());
			muxEncoder.setRtcpTransformer(muxParams.getRtcpTransformer());
		}
	}

	@Override
	public void notifyDecoderReady() {
		if (nominatedContext != null) {
			// The event enters the nominated pipeline as if received, and then comes back through
			// messageReceived to the handler.
			Channels.fireMessageReceived(nominatedContext.getChannel(), new DecoderReadyEvent());
		}
	}
}
