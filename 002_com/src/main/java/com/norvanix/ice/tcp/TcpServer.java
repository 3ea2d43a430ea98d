/*
 * Passive side of an ICE-TCP socket: the constructor starts a Netty ServerBootstrap listening on
 * the STUN local address and the socket's port. The first accepted connection to deliver a message
 * becomes the client context, and only that connection is used for sends, the remote address and
 * SRTP setup, while messages from every connection still go to StunTcpSocket.messageReceived. A
 * channel group tracks the listening and accepted channels so close can shut them all before
 * releasing the thread pools.
 */
package com.norvanix.ice.tcp;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.ice.mux.MuxDecoder;
import com.norvanix.ice.mux.MuxEncoder;
import com.norvanix.ice.mux.MuxPipelineFactory;
import com.norvanix.ice.Component;
import com.norvanix.media.session.api.MediaSession;
import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.srtp.MuxParams;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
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

public class TcpServer extends SimpleChannelUpstreamHandler implements TcpTransport {
	private static final Logger log = LoggerFactory.getLogger("TcpServer");

	private final ServerBootstrap bootstrap;
	private final Channel serverChannel;
	/**
	 * Context of the first connection to deliver a message; it is set once and never replaced, so
	 * later connections are heard but never written to.
	 */
	private ChannelHandlerContext clientContext;
	/**
	 * Holds the listening channel and every accepted channel so they can be closed together.
	 */
	private final ChannelGroup channelGroup;
	private final StunTcpSocket stunSocket;

	TcpServer(int localPort, Component component, StunTcpSocket stunSocket) {
		this.stunSocket = stunSocket;
		channelGroup = new DefaultChannelGroup(localPort + "");
		ChannelFactory channelFactory;
		if (Settings.ICE_TCP_NIO.getValue()) {
			channelFactory =
					new NioServerSocketChannelFactory(ExecutorFactory.createExecutor("ICE-TCP-BOSS"), ExecutorFactory.createExecutor("ICE-TCP"));
		} else {
			channelFactory =
					new OioServerSocketChannelFactory(ExecutorFactory.createExecutor("ICE-TCP-BOSS"), ExecutorFactory.createExecutor("ICE-TCP"));
		}
		bootstrap = new ServerBootstrap(channelFactory);
		bootstrap.setPipelineFactory(new MuxPipelineFactory(this, component.getParentStream().getParentAgent().getStunStack()));
		bootstrap.setOption("child.tcpNoDelay", true);
		bootstrap.setOption("child.keepAlive", true);
		bootstrap.setOption("child.sendBufferSize", Settings.ICE_TCP_SEND_BUFFER_SIZE.getValue());
		bootstrap.setOption("child.receiveBufferSize", Settings.ICE_TCP_RECEIVE_BUFFER_SIZE.getValue());
		bootstrap.setOption("child.writeBufferHighWaterMark", Settings.ICE_TCP_CHANNEL_HIGH_WATER_MARK.getValue());
		bootstrap.setOption("child.writeBufferLowWaterMark", Settings.ICE_TCP_CHANNEL_LOW_WATER_MARK.getValue());
		InetSocketAddress addressToListen = new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), localPort);
		// If the port cannot be bound, bind throws and construction fails.
		serverChannel = bootstrap.bind(addressToListen);
		channelGroup.add(serverChannel);
	}

	@Override public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		if (clientContext == null) {
			if (log.isDebugEnabled()) {
				log.debug("Nominate channel " + ctx.getChannel().getRemoteAddress());
			}
			clientContext = ctx;
		}
		stunSocket.messageReceived(ctx, e);
	}

	@Override public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		log.error("Got exception", e.getCause());
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		log.info("Channel connected " + ctx.getChannel().getRemoteAddress());
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		channelGroup.add(e.getChannel());
	}

	@Override
	public void send(Object packet) {
		// Writes only to the client context; the packet is dropped, with a debug log, while there
		// is none yet or once its channel has closed.
		if (clientContext != null && clientContext.getChannel().isOpen()) {
			Channels.write(clientContext.getChannel(), packet);
		} else {
			if (log.isDebugEnabled()) {
				if (clientContext == null) {
					log.debug("Failed to send, channel is not available");
				} else {
					log.debug(
							"Failed to send, channel " + clientContext.getChannel().getLocalAddress() + "/" + clientContext.getChannel()
									.getRemoteAddress() + " is not available");
				}
			}
		}
	}

	@Override
	public void close() {
		channelGroup.close().awaitUninterruptibly();
		bootstrap.releaseExternalResources();
	}

	@Override
	public SocketAddress getRemoteAddress2() {
		// Null until the first message arrives.
		return this.clientContext != null ? this.clientContext.getChannel().getRemoteAddress() : null;
	}

	@Override public SocketAddress getLocalAddress2() {
		// Always the listening address, even after a client connection has been chosen.
		return this.serverChannel.getLocalAddress();
	}

	/**
	 * Only the chosen connection's pipeline gets the SRTP transformers; a call before any message
	 * has arrived does nothing.
	 */
	@Override public void attachRtpSession(MediaSession mediaSession, MediaDataHandler mediaDataHandler, MuxParams muxParams) {
		if (clientContext != null) {
			MuxDecoder muxDecoder = (MuxDecoder) clientContext.getPipeline().get("mux_decoder");
			muxDecoder.setSrtpDecoder(muxParams.getRtpTransformer());
			muxDecoder.setSrtcpDecoder(muxParams.getRtcpTransformer());

			MuxEncoder muxEncoder = (MuxEncoder) clientContext.getPipeline().get("mux_encoder");
			muxEncoder.setRtpTransformer(muxParams.getRtpTransformer());
			muxEncoder.setRtcpTransformer(muxParams.getRtcpTransformer());
		}
	}
}
