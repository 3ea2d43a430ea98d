/*
 * Base for pooled ports. It holds the port number and two counters of consecutive checks, which
 * the PortPool auditor drives through isStuck, hasStableChecks and resetChecks, while subclasses
 * supply isBound. Identity is the port number alone. The TcpPort and UdpPort probes open their
 * sockets on the shared localAddress.
 */
package com.norvanix.server.port;

import com.norvanix.sdk.setting.Settings;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPort implements Port {

    protected static final Logger log = LoggerFactory.getLogger("AbstractPort");
    protected static final InetAddress localAddress;
    static {
        // If the IP_LOCAL setting cannot be resolved, the error is logged and localAddress stays
        // null. The ServerSocket and DatagramSocket constructors treat null as the wildcard
        // address.
        InetAddress la = null;
        try {
            la = InetAddress.getByName(Settings.IP_LOCAL.getValue());
        } catch (UnknownHostException e) {
            log.error("Failed to set TARGET_ADDRESS", e);
        }
        localAddress = la;
    }

    protected final int port;
    protected int successfulChecks;
    protected int failedChecks;

    public AbstractPort(int port) {
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractPort)) return false;

        AbstractPort that = (AbstractPort) o;

        return port == that.port;
    }

    @Override
    public int hashCode() {
        return port;
    }

    @Override
    public String toString() {
        return "AbstractPort{" +
                "port=" + port +
                ", successfullChecks=" + successfulChecks +
                ", failChecks=" + failedChecks +
                '}';
    }

    @Override
    public void resetChecks() {
        successfulChecks = 0;
        failedChecks = 0;
    }

    @Override
    public boolean hasStableChecks(int attempts) {
        // The comparison is strictly greater: with attempts 3, a port needs four consecutive free
        // isStuck calls.
        return successfulChecks > attempts;
    }

    @Override
    public boolean isStuck() {
        // Each call probes once. A free probe adds a success and clears failures; a bound probe
        // clears successes and adds a failure, and true comes back from the seventh bound probe in
        // a row onward, until resetChecks.
        if (!isBound()) {
            successfulChecks++;
            failedChecks = 0;
        } else {
            successfulChecks = 0;
            failedChecks++;
            if (failedChecks >= 7) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getPort() {
        return port;
    }
}
