/*
 * Sends and receives the handshake's datagrams on a given UDP socket, leaving packet sizing and
 * timeout counting to DtlsTransport.
 */
package com.norvanix.dtls;

import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * DTLS transport over a plain UDP socket.
 */
public class DtlsDatagramTransport extends DtlsTransport {

    private final DatagramSocket socket;

    public DtlsDatagramTransport(DatagramSocket socket, InetSocketAddress remoteAddress, int mtu, boolean setTimeout)
            throws IOException {
        super(remoteAddress, mtu);
        this.socket = socket;
        // Only with a timeout does a silent peer make receive throw SocketTimeoutException, which
        // the base class counts toward closing; without one, receive blocks.
        if (setTimeout) {
            socket.setSoTimeout(Settings.DTLS_SOCKET_TIMEOUT_MS.getValue());
        }
    }

    @Override
    void receive(DatagramPacket p) throws IOException {
        socket.receive(p);
    }

    @Override
    void send(Object data, InetSocketAddress remoteAddress) throws IOException {
        // The base class passes a DatagramPacket here; its address is set again before sending.
        DatagramPacket packet = (DatagramPacket) data;
        packet.setSocketAddress(remoteAddress);
        socket.send(packet);
    }

    @Override
    public void close() {
        // Closes the socket given to the constructor, so every other user of that socket loses it
        // too.
        socket.close();
    }
}
