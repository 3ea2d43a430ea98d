package com.norvanix.participant;

import com.norvanix.ice.IStunSocket;
import com.norvanix.rtp.stream.RtpSsrcInfo;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One side of an RTP session: the source (SSRC and SDES items) and where its RTP and RTCP go, given
 * as addresses or as the ICE socket that carries both.
 */
public class Endpoint {

    private RtpSsrcInfo ssrcInfo;
    private SocketAddress address;
    private SocketAddress rtcpAddress;
    private final IStunSocket socket;
    private volatile boolean removed;
    /** Sequence numbers of the packets sent for this endpoint; starts at a random value (RFC 3550, 5.1). */
    private final AtomicInteger sequenceNumber = new AtomicInteger(new SecureRandom().nextInt(0x10000));

    private Endpoint(RtpSsrcInfo ssrcInfo, SocketAddress address, SocketAddress rtcpAddress, IStunSocket socket) {
        this.ssrcInfo = ssrcInfo;
        this.address = address;
        this.rtcpAddress = rtcpAddress;
        this.socket = socket;
    }

    private static InetSocketAddress address(String host, int port) {
        return host != null ? new InetSocketAddress(host, port) : new InetSocketAddress(port);
    }

    public static Endpoint createLocal(RtpSsrcInfo info, String host, int rtpPort, int rtcpPort) {
        return new Endpoint(info, address(host, rtpPort), address(host, rtcpPort), null);
    }

    public static Endpoint createRemote(RtpSsrcInfo info, String host, int rtpPort, int rtcpPort) {
        return new Endpoint(info, address(host, rtpPort), address(host, rtcpPort), null);
    }

    /**
     * @return a remote endpoint not known yet: SSRC 0 and port 0, to be configured later.
     */
    public static Endpoint empty() {
        // getPort and getId return 0 until configure is called.
        return new Endpoint(new RtpSsrcInfo(0L), new InetSocketAddress(0), new InetSocketAddress(0), null);
    }

    /**
     * @return the local endpoint of an ICE socket (RTP and RTCP multiplexed).
     */
    public static Endpoint createLocalForSocket(RtpSsrcInfo info, IStunSocket socket) {
        return new Endpoint(info, socket.getLocalAddress(), socket.getLocalAddress(), socket);
    }

    /**
     * @return the remote endpoint of an ICE socket (RTP and RTCP multiplexed).
     */
    public static Endpoint createForSocket(RtpSsrcInfo info, IStunSocket socket) {
        return new Endpoint(info, socket.getRemoteAddress(), socket.getRemoteAddress(), socket);
    }

    /**
     * Same as createLocalForSocket: the endpoint is the local side of the socket.
     */
    public static Endpoint forSending(RtpSsrcInfo info, IStunSocket socket) {
        return createLocalForSocket(info, socket);
    }

    /**
     * Same as createForSocket: the endpoint is the remote side of the socket.
     */
    public static Endpoint forReceiving(RtpSsrcInfo info, IStunSocket socket) {
        return createForSocket(info, socket);
    }

    /**
     * Sets the source and addresses of an endpoint that was created before they were known.
     */
    public void configure(RtpSsrcInfo info, String host, int rtpPort, int rtcpPort) {
        // The ICE socket is final and stays as it was; only the source and the addresses change.
        this.ssrcInfo = info;
        this.address = address(host, rtpPort);
        this.rtcpAddress = address(host, rtcpPort);
    }

    /**
     * @return the SSRC of the endpoint's source.
     */
    public long getId() {
        // For an endpoint from empty() this is 0 until configure is called.
        return ssrcInfo.getSsrc();
    }

    public long getSsrc() {
        return getId();
    }

    public RtpSsrcInfo getSsrcInfo() {
        return ssrcInfo;
    }

    public SocketAddress getAddress() {
        return address;
    }

    /**
     * @return the address RTP goes to, as the callers that see the endpoint as the remote side name it.
     */
    public SocketAddress getRemoteAddress() {
        return address;
    }

    public SocketAddress getRtcpAddress() {
        return rtcpAddress;
    }

    /**
     * @return the ICE socket that carries RTP and RTCP, or null for an endpoint given by addresses.
     */
    public IStunSocket getSocket() {
        return socket;
    }

    public int getPort() {
        // Returns 0 for an address that is not an InetSocketAddress and for an endpoint from
        // empty() that is not yet configured.
        return address instanceof InetSocketAddress ? ((InetSocketAddress) address).getPort() : 0;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * @return the sequence number for the next packet sent, wrapping at 16 bits.
     */
    public int getNextSeqNumber() {
        // The counter itself runs past 16 bits and overflows int, but the mask keeps results in
        // 0..65535 across both. For example, 65535 is followed by 0.
        return sequenceNumber.getAndIncrement() & 0xffff;
    }

    @Override
    public String toString() {
        return "Endpoint{ssrc=" + getId() + ", address=" + address + ", rtcpAddress=" + rtcpAddress + "}";
    }
}
