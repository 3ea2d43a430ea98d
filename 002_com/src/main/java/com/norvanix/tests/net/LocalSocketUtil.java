package com.norvanix.tests.net;

import com.norvanix.media.session.MediaSessionImpl;
import com.norvanix.server.port.PortAllocationException;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalSocketUtil {
    public static final int MTU = 1500;
    private static final Map<DatagramSocket, Integer> ports = new ConcurrentHashMap<>();

    /**
     * The port comes from MediaSessionImpl's pool and the socket is bound on loopback only; pair each
     * call with releaseSocket.
     */
    public static DatagramSocket createLocalSocket() throws PortAllocationException, SocketException {
        int port = MediaSessionImpl.allocatePort();
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        ports.put(socket, port);
        return socket;
    }

    /**
     * Gives back the local port that allocatePort gave out for this socket; it is kept from
     * createLocalSocket, so the socket may be closed first.
     */
    public static void releaseSocket(DatagramSocket socket) {
        Integer port = ports.remove(socket);
        if (port != null) {
            MediaSessionImpl.releasePort(port);
        }
    }
}
