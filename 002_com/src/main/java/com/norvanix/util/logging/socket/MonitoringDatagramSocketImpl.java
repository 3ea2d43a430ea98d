/*
 * Stands in as the JDK's DatagramSocketImpl and hands every socket operation to a Delegator,
 * logging creation, binding and closing to the UDP_SOCKET_LOG logger. Each override passes its own
 * arguments to delegator.invoke and casts any result back to the declared return type, so the
 * overrides add only logging on top of what invoke returns or throws.
 */
package com.norvanix.util.logging.socket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DatagramSocketImpl which wraps and delegates to DatagramSocketImpl, but also logs close() calls and holds reference to the wrapping DatagramSocket
 * allowing to log the details about the socket.
 */
public class MonitoringDatagramSocketImpl extends DatagramSocketImpl {

    private static final Logger log = LoggerFactory.getLogger("UDP_SOCKET_LOG");

    /**
     * Built once in the constructor and used by every override; the constructor's IOException can
     * only come from building it.
     */
    private final Delegator delegator;

    public MonitoringDatagramSocketImpl() throws IOException {
        // The class to delegate to is given as a name string, so this code has no compile-time
        // link to that JDK-internal class.
        this.delegator = new Delegator(this, DatagramSocketImpl.class, "java.net.PlainDatagramSocketImpl");
    }

    // properly delegated calls
    @Override
    protected void create() throws SocketException {
        // The new Exception is never thrown; it goes to the logger only so the entry carries the
        // caller's stack trace, and the level check skips building it when trace is off.
        if (log.isTraceEnabled())
            log.trace("Create socket ", new Exception());
        delegator.invoke();
    }

    @Override
    protected void bind(int lport, InetAddress laddr) throws SocketException {
        if (log.isDebugEnabled())
            log.debug("Binding to the addr " + laddr + " port " + lport, new Exception());
        delegator.invoke(lport, laddr);
    }

    @Override
    protected void send(DatagramPacket p) throws IOException {
        delegator.invoke(p);
    }

    @Override
    protected int peek(InetAddress i) throws IOException {
        // invoke returns Object; the Integer cast unboxes it, so a null result throws
        // NullPointerException and any other type throws ClassCastException, as with the other
        // casts below.
        return (Integer) delegator.invoke(i);
    }

    @Override
    protected int peekData(DatagramPacket p) throws IOException {
        return (Integer) delegator.invoke(p);
    }

    @Override
    protected void receive(DatagramPacket p) throws IOException {
        delegator.invoke(p);
    }

    @Override
    protected void setTTL(byte ttl) throws IOException {
        delegator.invoke(ttl);
    }

    @Override
    protected byte getTTL() throws IOException {
        return (Byte) delegator.invoke();
    }

    @Override
    protected void setTimeToLive(int ttl) throws IOException {
        delegator.invoke(ttl);
    }

    @Override
    protected int getTimeToLive() throws IOException {
        return (Integer) delegator.invoke();
    }

    @Override
    protected void join(InetAddress inetaddr) throws IOException {
        delegator.invoke(inetaddr);
    }

    @Override
    protected void leave(InetAddress inetaddr) throws IOException {
        delegator.invoke(inetaddr);
    }

    @Override
    protected void joinGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException {
        delegator.invoke(mcastaddr, netIf);
    }

    @Override
    protected void leaveGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException {
        delegator.invoke(mcastaddr, netIf);
    }

    // log-enriched calls
    @Override
    protected void close() {
        if (log.isDebugEnabled())
            log.debug("Close socket ", new Exception());
        delegator.invoke();
    }

    // private accessors and converters
    /**
     * Utilizes reflection to get hold of the containing socket.
     * This unfortunately creates a connection to Java implementation.
     */
    private DatagramSocket getSocket() throws IOException {
        try {
            // The socket field is declared on DatagramSocketImpl itself, so it is looked up on
            // that class rather than on getClass(); any reflection failure is reported as
            // IOException.
            Field sFd = DatagramSocketImpl.class.getDeclaredField("socket");
            sFd.setAccessible(true);
            return (DatagramSocket) sFd.get(this);
        } catch (Exception e) {
            throw new IOException("Could not discover real socket");
        }
    }

    @Override
    public void setOption(int optID, Object value) throws SocketException {
        delegator.invoke(optID, value);
    }

    @Override
    public Object getOption(int optID) throws SocketException {
        return delegator.invoke(optID);
    }
}
