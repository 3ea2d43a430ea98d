/*
 * Treats a UDP port as bound when either it or the next number cannot be opened as a
 * DatagramSocket at the shared local address. A free result therefore means both numbers were
 * bindable at probe time. Each probe socket is closed in its finally block, and any exception
 * counts as bound.
 */
package com.norvanix.server.port;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpPort extends AbstractPort {

    private static final Logger log = LoggerFactory.getLogger("MediaPort");

    public UdpPort(int port) {
        super(port);
    }

    @Override
    public boolean isBound() {
        // Because || short-circuits, the second probe runs only when the first finds the port
        // free: port 20000 checks 20000, then 20001.
        return isPortBound() || isNextPortBound();
    }

    private boolean isPortBound() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket(port, localAddress);
        } catch (SocketException e) {
            if (log.isDebugEnabled()) {
                log.debug("isBound " + port + " is BOUND");
            }
            return true;
        } catch (Exception e) {
            log.error("Unexpected exception while checking port", e);
            return true;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    log.error("Unexpected error while closing socket upon isBound check " + this);
                }
            }
        }
        log.debug("isBound " + port + " is FREE");
        return false;
    }

    private boolean isNextPortBound() {
        // The partner is always port + 1, so for the last port of a range the probe reaches one
        // number past it.
        int nextPort = port + 1;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket(nextPort, localAddress);
        } catch (SocketException e) {
            if (log.isDebugEnabled()) {
                log.debug("isBound " + nextPort + " is BOUND");
            }
            return true;
        } catch (Exception e) {
            log.error("Unexpected exception while checking port", e);
            return true;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    log.error("Unexpected error while closing socket upon isBound check " + this);
                }
            }
        }
        log.debug("isBound " + nextPort + " is FREE");
        return false;
    }
}
