/*
 * Runs the server side. It binds a listening socket whose accepted channels get the framing, codec
 * and ServerHandler pipeline, and all of them share one SessionManager. The SessionManager tracks
 * sessions, checks handshakes against the auth key and forwards authorized packets to the
 * DatabaseManager. This class changes that key and config, lists and drops clients by address, and
 * shuts everything down in stop.
 */
package com.norvanix.frep.server;

import com.norvanix.database.DatabaseManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FREP server
 */
public class FrepServer {

    private static final Logger log = LoggerFactory.getLogger(FrepServer.class);

    private ServerBootstrap bootstrap;
    private final SessionManager sessionManager;
    private Channel serverChannel;
    private boolean tcpNoDelay = true;
    private boolean keepAlive = true;

    public FrepServer(InetSocketAddress address, String authKey, DatabaseManager config) {
        // Both values are 10000 ms: the session thread, which the SessionManager constructor
        // starts, wakes every 10 s and treats sessions idle for 10 s as dead.
        sessionManager = new SessionManager(10000, 10000, authKey, config);
        bind(address);
    }

    private void bind(InetSocketAddress address) {
        if (log.isDebugEnabled()) {
            log.debug("Init FREP server using address " + address);
        }

        NioServerSocketChannelFactory channelFactory = new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool()
        );
        bootstrap = new ServerBootstrap(channelFactory);
        // Every accepted channel's handler shares this one SessionManager.
        bootstrap.setPipelineFactory(new ServerPipelineFactory(sessionManager));

        // The child. prefix applies these options to accepted channels, not to the listening
        // socket.
        bootstrap.setOption("child.tcpNoDelay", this.tcpNoDelay);
        bootstrap.setOption("child.keepAlive", this.keepAlive);

        // Binds synchronously, so a failed bind throws from the constructor.
        serverChannel = bootstrap.bind(address);
    }

    public void setConfig(DatabaseManager config) {
        sessionManager.setConfig(config);
    }

    public void setAuthKey(String authKey) {
        sessionManager.setAuthKey(authKey);
    }

    public List<String> getClientAddresses() {
        Collection<ClientSession> clientSessions = sessionManager.getSessions();
        List<String> addresses = new ArrayList<>(clientSessions.size());
        for (ClientSession clientSession : clientSessions) {
            addresses.add(clientSession.getAddress());
        }
        return addresses;
    }

    /**
     * Matches the string against each session's remote address toString. Closing the channel fires
     * channelClosed, which removes the session.
     */
    public boolean disconnect(String remoteAddress) {
        ClientSession clientSession = sessionManager.getSessionByAddress(remoteAddress);
        if (clientSession != null) {
            if (log.isDebugEnabled()) {
                log.debug("Disconnect client " + remoteAddress);
            }
            clientSession.close();
            return true;
        }
        return false;
    }

    /**
     * The session manager is stopped first, which closes every session and makes new connections
     * close at once, and only then is the listening channel closed. The null check makes repeat
     * calls do nothing.
     */
    public synchronized void stop() {
        if (serverChannel != null) {
            if (log.isDebugEnabled()) {
                log.debug("Close FREP server");
            }
            sessionManager.setRunning(false);
            serverChannel.close().awaitUninterruptibly();
            serverChannel = null;
            bootstrap.releaseExternalResources();
            if (log.isDebugEnabled()) {
                log.debug("FREP server closed");
            }
        }
    }
}
