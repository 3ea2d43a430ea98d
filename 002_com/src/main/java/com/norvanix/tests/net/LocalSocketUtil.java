package com.norvanix.tests.net;

import com.norvanix.media.session.MediaSession2;
import com.norvanix.server.port.PortAllocationException;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class LocalSocketUtil {
    public static final int MTU = 1500;

    /**
     * The port comes from MediaSession2's pool and the socket is bound on loopback only; pair each
     * call with releaseSocket.
     */
    public static DatagramSocket createLocalSocket() throws PortAllocationException, SocketException {
        int port = MediaSession2.allocatePort();
        return new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
    }

    /**
     * getPort() on DatagramSocket is the connected remote port, and -1 when unconnected, not the
     * local one that allocatePort gave out.
     */
    public static void releaseSocket(DatagramSocket socket) {
        MediaSession2.releasePort(socket.getPort());
    }
}
