/*
 * Carries STUN, RTP, RTCP and DTLS datagrams for one ICE component. It uses Netty datagram
 * channels bound to the same port on an IPv4 address and, when IPv6 is usable, on a configured
 * IPv6 address. Netty hands each decoded object to messageReceived, which routes STUN messages,
 * RTP packets and RTCP compounds. Raw ChannelBuffers are queued instead, so a thread blocked in
 * receive can take them the way a DatagramSocket reader would. Sending, local-address lookup,
 * initSession and onSinksReady pick the channel by the address family of the base class's
 * remoteAddress, so they need it set. All instances share one channel factory, chosen as NIO or
 * OIO once when the class loads.
 */
package com.norvanix.ice.udp;

import com.norvanix.media.session.api.MediaSession;
import com.norvanix.media.session.handler.MediaDataHandler;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.srtp.MuxParams;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.ice.Component;
import com.norvanix.ice.DecoderReadyEvent;
import com.norvanix.ice.StunSocketClosedException;
import com.norvanix.ice.StunUtil;
import com.norvanix.ice.mux.MuxDecoder;
import com.norvanix.ice.mux.MuxEncoder;
import com.norvanix.ice.mux.UdpMuxPipelineFactory;
import com.norvanix.ice.stun2.AbstractStunSocket;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.ice4j.message.Message;
import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.socket.DatagramChannelFactory;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StunUdpSocket extends AbstractStunSocket {

	private static final Logger logger = LoggerFactory.getLogger("StunUdpSocket");

	private final static String threadName = "STUN-UDP";
	/**
	 * There is one address and channel per family. The IPv6 ones are null when IPv6 is not in use.
	 */
	private final TransportAddress ipv4Address, ipv6Address;
	private final Channel ipv4Channel, ipv6Channel;
	/**
	 * The lock guards receivedBuffers and is the monitor that receive waits on and that
	 * messageReceived and close notify.
	 */
	private final Object lock = new Object();
	/**
	 * messageReceived adds to this queue, and fillPacket removes the oldest entry first.
	 */
	private LinkedList<ChannelBuffer> receivedBuffers = new LinkedList<>();
	/**
	 * This is passed straight to Object.wait, where 0 means wait with no time limit.
	 */
	private int soTimeout = 0;
	/**
	 * The factory is static, so every socket in the process shares it and its single executor.
	 */
	private static DatagramChannelFactory channelFactory;
	private MediaSession pipelineState;
	private MediaDataHandler sessionHandler;
	private final ConnectionlessBootstrap bootstrap;

	static {
		ExecutorService executorService = ExecutorFactory.create(threadName);
		if (Settings.ICE_UDP_NIO.getValue().booleanValue()) {
			channelFactory = new NioDatagramChannelFactory(executorService);
		} else {
			channelFactory = new OioDatagramChannelFactory(executorService);
		}
	}

	public StunUdpSocket(int port, Component component) throws Exception {
		super(component);
		bootstrap = new ConnectionlessBootstrap(channelFactory);

		// The pipeline gets this socket as its handler and the agent's STUN stack. It is set
		// before binding so both channels use these handlers.
		bootstrap.setPipeline(new UdpMuxPipelineFactory(this,
		            component.getParentStream().getParentAgent().getStunStack()).getPipeline());

		// Each read gets a fixed 1500-byte buffer and does not grow to fit larger datagrams.
		bootstrap.setOption("receiveBufferSizePredictorFactory", new FixedReceiveBufferSizePredictorFactory(1500));
		InetSocketAddress ipv4 = new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), port);
		ipv4Channel = bootstrap.bind(ipv4);
		ipv4Address = new TransportAddress(ipv4, getTransport());
		// The IPv6 address comes from Settings.IP_V6. If InetAddress.getByName can't resolve it,
		// the exception escapes the constructor after the IPv4 channel is already bound.
		if (StunUtil.canUseIPV6()) {
			String addr = Settings.IP_V6.getValue();
			InetSocketAddress ipv6 = new InetSocketAddress(Inet6Address.getByName(addr), port);
			ipv6Channel = bootstrap.bind(ipv6);
			ipv6Address = new TransportAddress(ipv6, getTransport());
		} else {
			ipv6Channel = null;
			ipv6Address = null;
		}
	}

	@Override
	public void close() {
		super.close();
		// notifyAll wakes every thread waiting in receive, so none stays parked after the channels
		// close.
		synchronized (lock) {
			lock.notifyAll();
		}
		logger.info("Close socket");
		ipv4Channel.close();
		if (ipv6Channel != null) {
			ipv6Channel.close();
		}
	}

	@Override
	protected LocalCandidate findLocalCandidate(RemoteCandidate remoteCandidate) {
		LocalCandidate localCandidate;
		// The local candidate matches the family of the remote candidate's host address. With IPv6
		// disabled, ipv6Address is null here.
		if (remoteCandidate.getHostAddress().getAddress() instanceof Inet6Address) {
			localCandidate = component.findLocalCandidate(ipv6Address);
		} else {
			localCandidate = component.findLocalCandidate(ipv4Address);
		}
		return localCandidate;
	}

	@Override
	public void messageReceived(ChannelHandlerContext context, MessageEvent e) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Message received " + e.getMessage().getClass() + " from " + e.getRemoteAddress());
		} 
		// Only raw ChannelBuffers are queued. Each one wakes a single waiter with notify, so one
		// buffer releases at most one blocked receive.
		synchronized (lock) {
			if (e.getMessage() instanceof ChannelBuffer) {
				ChannelBuffer buf = (ChannelBuffer)e.getMessage();
				receivedBuffers.add(buf);
				lock.notify();
			}
		}

		// Decoded objects skip the queue and are handled on the Netty thread. Types other than
		// these three, and raw buffers, are not routed here.
		if (e.getMessage() instanceof Message) {
			Message message = (Message)e.getMessage();
			this.handleStunMessage(message, e.getRemoteAddress());
		} else if (e.getMessage() instanceof RtpPacket ) {
			routeRtpPacket(e.getRemoteAddress(), (RtpPacket) e.getMessage());
		} else if (e.getMessage() instanceof RtcpCompound ) {
			routeRtcpPacket(e.getRemoteAddress(), (RtcpCompound) e.getMessage());
		}
	}

	@Override
	public void send(Object message, InetSocketAddress remoteAddress) {
		// Sends after close are dropped silently.
		if (closed) {
			return;
		}
		Channel ch = channelFor(remoteAddress);
		if (ch != null) {
			// A DatagramPacket is wrapped without copying, covering only offset to offset+length.
			// For example, offset 4 and length 100 sends bytes 4 to 103 of its array.
			if (message instanceof DatagramPacket) {
				if (logger.isDebugEnabled()) {
					logger.debug("SEND DTLS " + HexUtil.toHex(((DatagramPacket)message).getData()));
				}
				DatagramPacket packet = (DatagramPacket)message;
				Channels.write(ch, ChannelBuffers.wrappedBuffer(packet.getData(), packet.getOffset(), packet.getLength()), remoteAddress);
			} else {
				// Any other object goes down the pipeline, where the mux encoder can transform it
				// before it reaches the socket.
				Channels.write(ch, message, remoteAddress);
			}
		} else {
			logger.warn("Channel not exist for remote address " + remoteAddress);
		}
	}

	/**
	 * IPv6 addresses use ipv6Channel and everything else uses ipv4Channel. When IPv6 is off this
	 * returns null, which send reports as a warning.
	 */
	private Channel channelFor(InetSocketAddress address) {
		Channel channel;
		if (address.getAddress() instanceof Inet6Address) {
			channel = ipv6Channel;
		} else {
			channel = ipv4Channel;
		}
		return channel;
	}

	@Override
	public List<SocketAddress> getAvailableOrigins() {
		// The list holds the transport address of each remote candidate the component currently
		// knows.
		return component.getRemoteCandidates().stream().map(c -> c.getTransportAddress()).collect(Collectors.toList());
	}

	@Override
	public SocketAddress getLocalAddress() {
		// Before the remote peer is known this returns a wildcard address with port 0. Afterwards
		// it is the local address of the channel matching the peer's family.
		if (remoteAddress != null) {
			return channelFor(remoteAddress).getLocalAddress();
		} else {
			return new InetSocketAddress(0);
		}
	}

	@Override
	public void receive(DatagramPacket p) throws IOException {
		// Checking closed before locking makes a receive after close fail at once instead of
		// waiting.
		if (closed) {
			throw new StunSocketClosedException("Udp Socket " + ipv4Address + " closed");
		}
		synchronized (lock) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Try to receive");
				}
				// Data already buffered is returned without waiting.
				if (fillPacket(p)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Succeed to receive");
					}
					return;
				}
				if (closed) {
					throw new StunSocketClosedException("Udp Socket " + ipv4Address + " closed");
				}
				// Wait for messageReceived to buffer a datagram, at most soTimeout ms (0 waits indefinitely)
				lock.wait(soTimeout);
				// There is a single retry after the wait. If the wait ended on timeout, on close's
				// notifyAll or spuriously and the queue is still empty, the call ends with
				// SocketTimeoutException.
				if (fillPacket(p)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Succeed to receive");
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Failed to receive");
					}
					throw new SocketTimeoutException(
							"Receive socket Timeout");
				}
			} catch (InterruptedException e1) {
				// An interrupt during the wait is reported as the socket being closed.
				throw new StunSocketClosedException("Udp Socket " + ipv4Address + " closed");
			}
		}
	}

	// Moves the oldest buffered datagram into the packet, addressed from the remote peer
	private boolean fillPacket(DatagramPacket packet) {
		if (!receivedBuffers.isEmpty()) {
			// pollFirst removes the oldest buffer, and readBytes advances its reader index so the
			// bytes are consumed.
			ChannelBuffer buffer = receivedBuffers.pollFirst();
			byte[] data = new byte[buffer.readableBytes()];
			buffer.readBytes(data);
			// Data is copied to the start of the packet's array, ignoring its offset. The array
			// must hold at least readableBytes, or arraycopy throws.
			System.arraycopy(data, 0, packet.getData(), 0, data.length);
			// The sender address is taken from the remoteAddress field, not from the datagram's
			// source, so that field must be set.
			packet.setAddress(remoteAddress.getAddress());
			packet.setLength(data.length);
			return true;
		}
		return false;
	}

	@Override
	public void setSoTimeout(int i) {
		// The new value applies from the next wait in receive onward.
		this.soTimeout = i;
	}


	@Override
	protected void initSession(MuxParams muxParams) {
		// The channel matches remoteAddress's family. The same RTP and RTCP transformers are
		// installed on the decoder and encoder, found by the names "mux_decoder" and
		// "mux_encoder".
		Channel channel = channelFor(remoteAddress);

		MuxDecoder muxDecoder = (MuxDecoder) channel.getPipeline().get("mux_decoder");
		muxDecoder.setSrtpDecoder(muxParams.getRtpTransformer());
		muxDecoder.setSrtcpDecoder(muxParams.getRtcpTransformer());

		MuxEncoder muxEncoder = (MuxEncoder) channel.getPipeline().get("mux_encoder");
		muxEncoder.setRtpTransformer(muxParams.getRtpTransformer());
		muxEncoder.setRtcpTransformer(muxParams.getRtcpTransformer());
	}

	@Override
	public Transport getTransport() {
		return Transport.UDP;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// The exception is logged and swallowed. The channel stays open, and the full stack trace
		// is added only at debug level.
		logger.warn(ctx.getChannel() + " Failed to send or receive message", e.getCause());
		if (logger.isDebugEnabled()) {
			logger.debug(ctx.getChannel() + " Cause " + ExceptionUtils.getFullStackTrace(e.getCause()));
		}
	}

	@Override
	protected void onSinksReady() {
		// The event enters the pipeline of the channel for remoteAddress's family as if it had
		// been received.
		Channels.fireMessageReceived(channelFor(remoteAddress), new DecoderReadyEvent());
	}
}
