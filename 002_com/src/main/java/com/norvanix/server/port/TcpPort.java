/*
 * Treats a TCP port as bound when a ServerSocket cannot be opened on it at the shared local
 * address. The probe socket is closed again in the finally block.
 */
package com.norvanix.server.port;

import java.io.IOException;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpPort extends AbstractPort {

    private static final Logger log = LoggerFactory.getLogger("Port");

    public TcpPort(int port) {
        super(port);
    }

    @Override
    public boolean isBound() {
        ServerSocket ss = null;
        try {
            // A backlog of 0 asks for the implementation's default queue length. Any failure,
            // including unexpected errors, counts as bound, so PortPool quarantines the port
            // instead of handing it out.
            ss = new ServerSocket(port, 0, localAddress);
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug(port + " is BOUND. " + e.getMessage());
            }
            return true;
        } catch (Throwable e) {
            log.error("Unexpected exception while checking port", e);
            return true;
        } finally {
            if (ss != null) {
                try {
                    ss.close();
                } catch (Throwable e) {
                    log.error("Unexpected error while closing socket upon isBound check " + this);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(port + " is FREE");
        }
        return false;
    }
}
