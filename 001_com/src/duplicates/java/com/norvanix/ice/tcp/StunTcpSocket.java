/*
 * Carries ICE connectivity checks and media over TCP, with one IPv4 channel and, when IPv6 is
 * enabled, one IPv6 channel, both sharing the same local port. Netty delivers inbound traffic to
 * messageReceived: STUN messages, RTP packets and wrapped messages go to the base class handlers,
 * and raw ChannelBuffers are queued under a shared lock for the blocking receive call. Outbound
 * data goes through send, which picks the channel matching the remote address family. Channels
 * start out as listening server channels; changeTcpType can swap one family's channel for an
 * active one that connects out.
 */
package com.norvanix.ice.tcp;

import com.norvanix.net.packet.RtpPacket;
import com.norvanix.net.packet.WrappedMessage;
import com.norvanix.dtls.DtlsConnection;
import com.norvanix.ice.Component;
import com.norvanix.ice.socket.AbstractIceSocket;
import com.norvanix.ice.StunUtil;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.util.ByteUtils;
import com.google.common.collect.Lists;

import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.ice4j.message.Message;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket for ICE messages and media over TCP
 * 
 */
public class StunTcpSocket extends AbstractIceSocket {
	
	private static final Logger logger = LoggerFactory.getLogger("StunTcpSocket");
	private final TransportAddress localAddress;
	private final TransportAddress localIpv6Address;
	private final int localPort;
	private final Object lock = new Object();

	/**
	 * Replaced by an active channel in changeTcpType; null for IPv6 when IPv6 is not usable.
	 */
	private TcpChannel ipv4Channel;
	private TcpChannel ipv6Channel;

	/**
	 * Starts as PASSIVE because the constructor only creates listening server channels.
	 */
	private CandidateTcpType tcpType = CandidateTcpType.PASSIVE;

	/**
	 * Raw buffers waiting for receive; guarded by lock, filled by messageReceived and drained in
	 * arrival order by fillPacket.
	 */
	private LinkedList<ChannelBuffer> receivedBuffers = new LinkedList<ChannelBuffer>();
	/**
	 * Milliseconds receive waits; 0 makes Object.wait block until notified.
	 */
	private int soTimeout = 0;

	public StunTcpSocket(int localPort, Component component) throws Exception {
		super(component);
		this.localPort = localPort;
		this.component = component;
		InetSocketAddress address = new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), localPort);
		ipv4Channel = new TcpServerChannel(address, component, this);
		localAddress = new TransportAddress(address, getTransport());
		// Without IPv6 both IPv6 fields stay null, and every later use of them either checks for
		// null or relies on no IPv6 remote arriving.
		if (StunUtil.canUseIPV6()) {
			String ipv6address = Settings.IP_V6.getValue();
			address = new InetSocketAddress(Inet6Address.getByName(ipv6address), localPort);
			ipv6Channel = new TcpServerChannel(address, component, this);
			localIpv6Address = new TransportAddress(address, getTransport());
		} else {
			ipv6Channel = null;
			localIpv6Address = null;
		}
	}

	@Override
	public void close() {
		super.close();
		logger.info("Close socket");
		ipv4Channel.close();
		if (ipv6Channel != null) {
			ipv6Channel.close();
		}
	}
	
	@Override
	public List<SocketAddress> getAvailableOrigins() {
		return Lists.newArrayList((SocketAddress) remoteAddress);
	}

	@Override
	protected LocalCandidate getLocalCandidate(RemoteCandidate remoteCand) {
		LocalCandidate localCandidate;
		// Chooses the local candidate of the same address family as the remote, so an IPv6 remote
		// is paired with the IPv6 listening address.
		if (remoteCand.getHostAddress().getAddress() instanceof Inet6Address) {
			localCandidate = component.findLocalCandidate(localIpv6Address);
		} else {
			localCandidate = component.findLocalCandidate(localAddress);
		}
		return localCandidate;
	}

	@Override
	protected void sendPacket(DtlsConnection conn) {
		// Hands the DTLS connection to every existing channel, not only the one matching the
		// remote.
		if (ipv4Channel != null) {
			ipv4Channel.sendPacket(conn);
		}
		if (ipv6Channel != null) {
			ipv6Channel.sendPacket(conn);
		}
	}

	@Override
	protected void startChannels() {
		if (ipv4Channel != null) {
			ipv4Channel.start();
		}
		if (ipv6Channel != null) {
			ipv6Channel.start();
		} 
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Message received " + e.getMessage().getClass() + " from "
					+ ctx.getChannel().getRemoteAddress());
		}
		// Queueing and notify happen under the same lock receive waits on, so a waiting receive is
		// woken for each queued buffer.
		synchronized (lock) {
			if (e.getMessage() instanceof ChannelBuffer) {
				ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
				receivedBuffers.add(buffer);
				lock.notify();
			}
		}
		if (e.getMessage() instanceof Message) {
			processMessage((Message) e.getMessage(), ctx.getChannel().getRemoteAddress());
		} else if (e.getMessage() instanceof RtpPacket) {
			processRtpPacket(ctx.getChannel().getRemoteAddress(), (RtpPacket) e.getMessage());
		} else if (e.getMessage() instanceof WrappedMessage) {
			processWrappedMessage(ctx.getChannel().getRemoteAddress(), (WrappedMessage) e.getMessage());
		}
	}

	@Override
	public void send(Object data, InetSocketAddress remoteAddress) {
		// A null target falls back to the remote address held by the base class.
		if (remoteAddress == null) {
			remoteAddress = this.remoteAddress;
		}

		TcpChannel channel = selectChannel(remoteAddress);

		if (channel != null) {
			// DatagramPackets are unwrapped into a channel buffer over the packet's offset and
			// length only.
			if (data instanceof DatagramPacket) {
				if (logger.isDebugEnabled()) {
					logger.debug("SEND DTLS " + ByteUtils.toHexString(((DatagramPacket) data).getData()));
				}
				channel.send(ChannelBuffers.wrappedBuffer(((DatagramPacket) data).getData(),
						((DatagramPacket) data).getOffset(), ((DatagramPacket) data).getLength()));
			} else {
				channel.send(data);
			}
		} else {
			logger.error("Transport not found for remote " + remoteAddress);
		}
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	@Override
	public SocketAddress getLocalAddress() {
		// Before any remote is known there is no channel to ask, so an unbound wildcard address on
		// port 0 is returned.
		if (remoteAddress != null) {
			return selectChannel(remoteAddress).getLocalSocketAddress();
		} else {
			return new InetSocketAddress(0);
		}
	}

	@Override
	public Transport getTransport() {
		return Transport.TCP;
	}

	@Override
	public void receive(DatagramPacket p) throws SocketTimeoutException {
		synchronized (lock) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Try to receive");
				}

				// A buffer already queued is returned without waiting.
				if (fillPacket(p)) {
					return;
				}

				lock.wait(soTimeout);

				// Checked once after waking; if the queue is still empty, for example after a 500
				// ms soTimeout with no data, the wait counts as a timeout.
				if (fillPacket(p)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Succeed to receive");
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Failed to receive");
					}
					throw new SocketTimeoutException("Receive socket Timeout");
				}
			} catch (InterruptedException e) {
				logger.error("Interrupted");
			}
		}
	}

	/**
	 * Takes the oldest queued buffer, copies all of its readable bytes to the start of the
	 * packet's array, and sets the packet's address from the socket's remote address, not from the
	 * channel that received it; returns false when nothing is queued.
	 */
	private boolean fillPacket(DatagramPacket p) {
		if (!receivedBuffers.isEmpty()) {
			ChannelBuffer buffer = receivedBuffers.pollFirst();
			byte[] b = new byte[buffer.readableBytes()];
			buffer.readBytes(b);

			System.arraycopy(b, 0, p.getData(), 0, b.length);
			p.setAddress(((InetSocketAddress) getRemoteAddress()).getAddress());
			p.setLength(b.length);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setSoTimeout(int timeout) {
		soTimeout = timeout;
	}

	public void changeTcpType(CandidateTcpType newType, RemoteCandidate remoteCandidate) {
		// Asking for the current type again does nothing; the only change allowed is PASSIVE to
		// ACTIVE.
		if (!tcpType.equals(newType)) {
			if (newType.equals(CandidateTcpType.ACTIVE)) {
				logger.info("Change tcp type to active");
				tcpType = newType;
				TcpActiveChannel channel;
				// Only the channel of the remote's family is replaced; the other family keeps its
				// listening channel.
				if (remoteCandidate.getTransportAddress().getAddress() instanceof Inet6Address) {
					ipv6Channel.close();
					String ipv6address = Settings.IP_V6.getValue();

					try {
						// The active channel binds to the same local IPv6 address and port as the
						// closed server channel.
						InetSocketAddress address = new InetSocketAddress(Inet6Address.getByName(ipv6address), localPort);
						channel = new TcpActiveChannel(address, component, this);
					} catch (UnknownHostException e) {
						throw new IllegalArgumentException(e);
					}

					ipv6Channel = channel;
				} else {
					ipv4Channel.close();
					InetSocketAddress address = new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), localPort);
					channel = new TcpActiveChannel(address, component, this);
					ipv4Channel = channel;
				}

				// Connects to the remote candidate's host address and port once the new channel is
				// in place.
				channel.connect(remoteCandidate.getHostAddress().getHostAddress(), remoteCandidate.getHostAddress().getPort());
			} else {
				throw new IllegalArgumentException("Can't change tcp ice type from ACTIVE to PASSIVE");
			}
		}
	}

	/**
	 * Returns null when the remote is IPv6 and no IPv6 channel exists.
	 */
	private TcpChannel selectChannel(InetSocketAddress remoteAddress) {
		TcpChannel channel;
		if (remoteAddress.getAddress() instanceof Inet6Address) {
			channel = ipv6Channel;
		} else {
			channel = ipv4Channel;
		}
		return channel;
	}
}
