/*
 * Carries ICE STUN and media traffic over TCP on one local port. It uses an IPv4 endpoint and,
 * when IPv6 is enabled, an IPv6 endpoint, and each starts as a listening server socket. The
 * endpoints pass received objects to messageReceived, which queues raw buffers for the blocking
 * receive path and hands STUN messages, RTP packets and RTCP compounds to the base class handlers.
 * Sending and local address lookups pick the endpoint by the remote address family. One lock
 * guards the receive queue, and switchToActive replaces one endpoint with an outgoing client
 * connection at most once.
 */
package com.norvanix.ice.tcp2;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.srtp.MuxParams;
import com.norvanix.ice.Component;
import com.norvanix.ice.StunSocketClosedException;
import com.norvanix.ice.StunUtil;
import com.norvanix.ice.stun2.AbstractStunSocket;
import com.norvanix.sdk.setting.Settings;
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

public class StunTcpSocket extends AbstractStunSocket {
    private static final Logger log = LoggerFactory.getLogger("StunTcpSocket");
    private final int port;

    private TcpEndpoint ipv4Socket;
    private TcpEndpoint ipv6Socket;
    /**
     * Starts PASSIVE; switchToActive moves it to ACTIVE and refuses the reverse change.
     */
    private CandidateTcpType tcpType = CandidateTcpType.PASSIVE;

    /**
     * Raw buffers waiting for receive, oldest first; read and written only while holding lock.
     */
    private LinkedList<ChannelBuffer> receiveQueue = new LinkedList<>();
    private final Object lock = new Object();
    /**
     * Milliseconds that receive waits; the default 0 makes Object.wait block until notified, with
     * no time limit.
     */
    private int soTimeout = 0;
    /**
     * Used to find the local ICE candidate for each address family; the IPv6 one is null when IPv6
     * is off.
     */
    private final TransportAddress localAddress;
    private final TransportAddress localAddressV6;

    public StunTcpSocket(int port, Component component) throws Exception {
        super(component);
        this.port = port;
        this.component = component;

        // Both endpoints listen on the same port number, and the IPv4 one binds to the harvester's
        // STUN local address.
        InetSocketAddress address = new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), port);
        this.ipv4Socket = new TcpServerSocket(address, component, this);
        this.localAddress = new TransportAddress(address, getTransport());

        // The IPv6 endpoint exists only when IPv6 use is allowed; its address comes from settings,
        // and a name that fails to resolve makes the constructor throw.
        if (StunUtil.canUseIPV6()) {
            String ipV6 = Settings.IP_V6.getValue();
            InetSocketAddress addressV6 = new InetSocketAddress(Inet6Address.getByName(ipV6), port);
            this.ipv6Socket = new TcpServerSocket(addressV6, component, this);
            this.localAddressV6 = new TransportAddress(addressV6, getTransport());
        } else {
            ipv6Socket = null;
            localAddressV6 = null;
        }
    }

    @Override
    public void close() {
        super.close();
        // Wakes every thread blocked in receive; each then takes a queued buffer if one is there,
        // otherwise it gets a SocketTimeoutException, since the closed check runs only before
        // waiting.
        synchronized (lock) {
            lock.notifyAll();
        }
        log.info("Close socket");
        ipv4Socket.close();
        if (ipv6Socket != null) {
            ipv6Socket.close();
        }
    }

    @Override
    public List<SocketAddress> getAvailableOrigins() {
        // Returns a one-element list holding the current remote address, which may still be null.
        return Lists.newArrayList(new SocketAddress[]{remoteAddress});
    }

    @Override
    protected LocalCandidate findLocalCandidate(RemoteCandidate remoteCandidate) {
        LocalCandidate localCandidate;
        // The remote candidate's address family picks the local transport address to look up, so
        // an IPv6 remote is matched with the IPv6 local candidate.
        if (remoteCandidate.getHostAddress().getAddress() instanceof Inet6Address) {
            localCandidate = component.findLocalCandidate(localAddressV6);
        } else {
            localCandidate = component.findLocalCandidate(localAddress);
        }
        return localCandidate;
    }

    @Override
    protected void initSession(MuxParams muxParams) {
        // Each existing endpoint gets the same mux parameters; an absent IPv6 endpoint is skipped,
        // as it is in onSinksReady.
        if (ipv4Socket != null) {
            ipv4Socket.configureMux(muxParams);
        }
        if (ipv6Socket != null) {
            ipv6Socket.configureMux(muxParams);
        }
    }

    @Override
    protected void onSinksReady() {
        if (ipv4Socket != null) {
            ipv4Socket.notifyDecoderReady();
        }
        if (ipv6Socket != null) {
            ipv6Socket.notifyDecoderReady();
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Message received "
                    + e.getMessage().getClass()
                    + " from "
                    + ctx.getChannel().getRemoteAddress());
        }

        // Only raw ChannelBuffers are queued; notify wakes one receive waiter for the one buffer
        // added.
        synchronized (lock) {
            if (e.getMessage() instanceof ChannelBuffer) {
                ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
                receiveQueue.add(buffer);
                lock.notify();
            }
        }

        // Decoded objects bypass the queue and go by type to the base class, with the channel's
        // remote address as source; any other type is dropped after the debug log.
        if (e.getMessage() instanceof Message) {
            handleStunMessage((Message) e.getMessage(), ctx.getChannel().getRemoteAddress());
        } else if (e.getMessage() instanceof RtpPacket) {
            routeRtpPacket(ctx.getChannel().getRemoteAddress(),(RtpPacket) e.getMessage());
        } else if (e.getMessage() instanceof RtcpCompound) {
            routeRtcpPacket(ctx.getChannel().getRemoteAddress(), (RtcpCompound) e.getMessage());
        }
    }

    @Override
    public void send(Object message, InetSocketAddress remoteAddress) {
        // A null destination falls back to the current remote address.
        if (remoteAddress == null) {
            remoteAddress = this.remoteAddress;
        }
        // The destination's family picks the endpoint, so an IPv6 destination goes out on the IPv6
        // endpoint.
        TcpEndpoint socket = selectSocket(remoteAddress);
        if (socket != null) {
            // DTLS output arrives as a DatagramPacket; only the packet's offset and length of its
            // backing array are wrapped.
            if (message instanceof DatagramPacket) {
                if (log.isDebugEnabled()) {
                    log.debug("SEND DTLS " + com.norvanix.server.rtmfp.util.HexUtil.toHex(((DatagramPacket) message).getData()));
                }
                DatagramPacket packet = (DatagramPacket) message;
                socket.write(ChannelBuffers.wrappedBuffer(packet.getData(), packet.getOffset(), packet.getLength()));
            } else {
                socket.write(message);
            }
        } else {
            // When no endpoint serves that family, as with an IPv6 destination while IPv6 is off,
            // the message is only logged.
            log.error("Transport not found for remote " + remoteAddress);
        }
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public SocketAddress getLocalAddress() {
        SocketAddress localAddress;
        // With a known remote, this is the address of the endpoint serving its family; otherwise a
        // wildcard address with port 0.
        if (remoteAddress != null) {
            localAddress = selectSocket(remoteAddress).getLocalAddress();
        } else {
            localAddress = new InetSocketAddress(0);
        }
        return localAddress;
    }

    @Override
    public void receive(DatagramPacket p) throws SocketTimeoutException {
        synchronized (lock) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Try to receive");
                }
                // Queued data is handed out first, so buffers that arrived before close are still
                // delivered.
                if (copyBufferedInto(p)) {
                    return;
                }
                // Reached only with an empty queue: a closed socket fails at once instead of
                // waiting.
                if (closed) {
                    throw new StunSocketClosedException("Tcp Socket closed");
                }
                // Waits once; if, say, soTimeout is 500 and nothing arrives within 500 ms, the
                // second check finds the queue empty and a SocketTimeoutException follows.
                lock.wait(soTimeout);
                if (copyBufferedInto(p)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Succeed to receive");
                    }
                    return;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Failed to receive");
                    }
                    throw new SocketTimeoutException("Receive socket Timeout");
                }
            } catch (InterruptedException ex) {
                // An interrupt is only logged; receive then returns without filling p and without
                // an exception.
                log.error("Interrupted");
            }
        }
    }

    private boolean copyBufferedInto(DatagramPacket p) {
        // Copies all readable bytes of the oldest buffer to the start of p's array, ignoring p's
        // offset, so that array must hold the whole buffer or arraycopy throws; only the address
        // and length of p are set, not its port.
        if (!receiveQueue.isEmpty()) {
            ChannelBuffer buffer = receiveQueue.pollFirst();
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            System.arraycopy(bytes, 0, p.getData(), 0, bytes.length);
            p.setAddress(((InetSocketAddress) getRemoteAddress()).getAddress());
            p.setLength(bytes.length);
            return true;
        }
        return false;
    }

    @Override
    public void setSoTimeout(int timeout) {
        this.soTimeout = timeout;
    }

    public void switchToActive(CandidateTcpType tcpType, RemoteCandidate candidate) {
        // Requesting the current type does nothing; only PASSIVE to ACTIVE is allowed, so the
        // switch runs at most once per socket.
        if (!this.tcpType.equals(tcpType)) {
            if (tcpType.equals(CandidateTcpType.ACTIVE)) {
                log.info("Change tcp type to active");
                this.tcpType = tcpType;
                TcpClientSocket socket;

                // The candidate's family decides which endpoint is closed and replaced by a client
                // socket on the same local port; the other endpoint keeps listening.
                if (candidate.getTransportAddress().getAddress() instanceof Inet6Address) {
                    //todo close only client channel not socket
                    ipv6Socket.close();
                    String ipV6 = Settings.IP_V6.getValue();
                    InetSocketAddress addressV6;
                    try {
                        addressV6 = new InetSocketAddress(Inet6Address.getByName(ipV6), port);
                    } catch (UnknownHostException e) {
                        // This method declares no checked exceptions, so a failure to resolve the
                        // configured IPv6 address becomes an IllegalArgumentException.
                        throw new IllegalArgumentException(e);
                    }

                    socket = new TcpClientSocket(addressV6, component, this);
                    this.ipv6Socket = socket;
                } else {
                    ipv4Socket.close();
                    InetSocketAddress address = new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), port);
                    socket = new TcpClientSocket(address, component, this);
                    this.ipv4Socket = socket;
                }
                // Connects only after the new client has replaced the endpoint, so send and
                // selectSocket already route that family to it.
                socket.connect(
                        candidate.getHostAddress().getHostAddress(),
                        candidate.getHostAddress().getPort());
            } else {
                throw new IllegalArgumentException("Can't change tcp ice type from ACTIVE to PASSIVE");
            }
        }
    }

    private TcpEndpoint selectSocket(InetSocketAddress remoteAddress) {
        TcpEndpoint socket;
        // Gives null for IPv6 destinations when IPv6 is off; send checks for that null.
        if (remoteAddress.getAddress() instanceof Inet6Address) {
            socket = ipv6Socket;
        } else {
            socket = ipv4Socket;
        }
        return socket;
    }

    @Override
    public Transport getTransport() {
        // Always TCP; the constructor also calls it to build the local transport addresses.
        return Transport.TCP;
    }
}
