/*
 * Wraps one accepted server channel with its authorization flag and the DatabaseManager that
 * receives its packets.
 */
package com.norvanix.frep.server;

import com.norvanix.database.DatabaseManager;
import com.norvanix.packet.AbstractPacket;

import java.net.InetSocketAddress;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client session storage
 */
public class ClientSession {
    private static final Logger log = LoggerFactory.getLogger(ClientSession.class);
    private final Channel channel;
    private DatabaseManager config;
    private boolean authorized = false;

    public ClientSession(Channel channel, DatabaseManager config) {
        this.channel = channel;
        this.config = config;
    }

    public void setConfig(DatabaseManager config) {
        this.config = config;
    }

    /**
     * Returns the remote address in its toString form. FrepServer.disconnect must be given exactly
     * this string to find the session.
     */
    public String getAddress() {
        return channel.getRemoteAddress().toString();
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Returns the current time, so the age that SessionManager computes from a timestamp read
     * earlier is zero or negative.
     */
    public long getLastActivityMillis() {
        return System.currentTimeMillis();
    }

    public void close() {
        if (channel.isOpen()) {
            channel.close();
        }
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Does not write to the channel. The packet goes to the DatabaseManager with the client's host
     * string, and the cast assumes an IP socket address.
     */
    public void send(AbstractPacket<?> msg) {
        config.handlePacket(msg, ((InetSocketAddress) channel.getRemoteAddress()).getHostString());
    }
}
