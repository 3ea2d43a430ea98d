package com.norvanix.dtls;

import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.bouncycastle.tls.DatagramTransport;

/**
 * Datagram transport of a DTLS handshake over a socket of the media session. A receive that times
 * out gives bctls the chance to retransmit its flight; after
 * {@code Settings.DTLS_CLOSE_SOCKET_AFTER_TRIES} timeouts in a row the peer counts as gone and the
 * transport is closed.
 */
public abstract class DtlsTransport implements DatagramTransport {

    /** IPv4, UDP and DTLS record headers: room the datagram has to leave to the MTU. */
    private static final int OVERHEAD = 20 + 8 + 13;

    protected final InetSocketAddress remoteAddress;
    protected final int mtu;
    private int timeouts;

    protected DtlsTransport(InetSocketAddress remoteAddress, int mtu) {
        this.remoteAddress = remoteAddress;
        this.mtu = mtu;
    }

    abstract void receive(DatagramPacket p) throws IOException;

    abstract void send(Object data, InetSocketAddress remoteAddress) throws IOException;

    @Override
    public int getReceiveLimit() {
        // For example, an MTU of 1500 leaves 1500 - 41 = 1459 bytes for the DTLS payload.
        return mtu - OVERHEAD;
    }

    @Override
    public int getSendLimit() {
        return mtu - OVERHEAD;
    }

    @Override
    public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException {
        // The packet wraps the caller's buffer at off, so the datagram lands in buf directly.
        // waitMillis is not used here: receive(DatagramPacket) decides how long to wait.
        DatagramPacket packet = new DatagramPacket(buf, off, len);
        try {
            receive(packet);
        } catch (SocketTimeoutException e) {
            // Counts timeouts in a row only, because any datagram that arrives resets the count.
            if (++timeouts >= Settings.DTLS_CLOSE_SOCKET_AFTER_TRIES.getValue()) {
                close();
                throw new IOException("No DTLS data from " + remoteAddress + " after " + timeouts + " tries", e);
            }
            // -1 tells bctls that nothing arrived, so it may retransmit its last flight.
            return -1;
        }
        timeouts = 0;
        return packet.getLength();
    }

    @Override
    public void send(byte[] buf, int off, int len) throws IOException {
        // The bytes are copied so the sent packet does not share the caller's buffer.
        byte[] data = new byte[len];
        System.arraycopy(buf, off, data, 0, len);
        send(new DatagramPacket(data, len, remoteAddress), remoteAddress);
    }
}
