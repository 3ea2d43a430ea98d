/*
 * Keeps one Connection per remote CDN address, shared between links that remote nodes open to this
 * server and sessions this node opens to them. init starts a Netty server whose pipeline hands
 * clients to a CDNClients instance with this transport registered as its listener, so inbound
 * clients arrive through onConnection and onDisconnection. getOrCreateConnection adds the outbound
 * side on demand. The connections map is the shared state, keyed by the resolved remote address,
 * and transport listeners hear only of entries first created by the inbound path.
 */
package com.norvanix.cdn.transport;

import com.norvanix.cdn.config.CDNConfig;
import com.norvanix.cdn.security.CDNSecurityService;
import com.norvanix.cdn.transport.inbound.WSPipelineFactory;
import com.norvanix.cdn.transport.inbound.WSShutdownHandler;
import com.norvanix.cdn.transport.inbound.client.CDNClient;
import com.norvanix.cdn.transport.inbound.client.CDNClients;
import com.norvanix.cdn.transport.inbound.client.ICDNClientsListener;
import com.norvanix.cdn.transport.outbound.OutboundManager;
import com.norvanix.cdn.util.CDNResolveService;
import com.norvanix.cdn.util.ListenerUtil;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDNTransport extends ListenerUtil<ICDNTransportListener> implements ICDNClientsListener, ICDNTransport {

    private static final Logger log = LoggerFactory.getLogger(CDNTransport.class);

    /**
     * Keyed by resolved remote CDN address; Connection ids equal that key, so both creation paths
     * and removeConnection address the same entry.
     */
    private final ConcurrentHashMap<String, Connection> connections;
    private final OutboundManager outboundManager;
    private final InetSocketAddress address;
    private final CDNResolveService resolveService;
    private final CDNSecurityService securityService;
    /**
     * Set only once the server has actually been started.
     */
    private boolean initialized;

    public CDNTransport(CDNConfig cfg, CDNResolveService resolveService, CDNSecurityService securityService) {
        super(ICDNTransportListener.class);
        this.connections = new ConcurrentHashMap<>();
        this.initialized = false;
        this.address = cfg.getAddress();
        this.outboundManager = new OutboundManager(cfg);
        this.resolveService = resolveService;
        this.securityService = securityService;
    }

    /**
     * Repeat calls do nothing, while a config without a channel factory leaves initialized false
     * so a later call can still start the server.
     */
    public void init(CDNConfig cfg) {
        if (initialized) {
            // just do nothing
            return;
        }

        if (cfg.getFactory() == null) {
            return;
        }

        initialized = true;
        startServer(cfg);
    }

    public void onConnection(CDNClient client) {

        String clientIp = client.getClientIp();
        // The resolved address, not the raw client address, picks the map entry the client is
        // attached to.
        String remoteCdnIp = resolveService.resolve(clientIp);
        // putIfAbsent keeps the first Connection stored for an IP when concurrent calls race.
        Connection connection = connections.get(remoteCdnIp);

        boolean newConnection = false;
        if (connection == null) {
            connection = new Connection(remoteCdnIp);
            Connection existing = connections.putIfAbsent(connection.getId(), connection);
            if (existing != null) {
                connection = existing;
            } else {
                newConnection = true;
            }
        }

        // Replaces any earlier inbound client on the connection, whether the entry is new or
        // existing.
        connection.setInbound(client);

        // Only the caller that inserted the entry fires the event; a connection created first by
        // getOrCreateConnection is not announced here.
        if (newConnection) {
            // notify listeners about the new connection
            for (ICDNTransportListener listener : listeners) {
                listener.onConnection(connection);
            }
        }

    }

    public void onDisconnection(CDNClient client) {
        String remoteCdnIp = resolveService.resolve(client.getClientIp());
        Connection connection = connections.get(remoteCdnIp);

        // Identity check keeps a stale disconnect from clearing a newer client that already
        // replaced this one.
        if (connection != null && connection.getInbound() == client) {
            // reset inbound
            connection.setInbound(null);
        }
    }


    @Override
    public void removeConnection(String id) {
        // Drops only the map entry; the connection's links are not closed here.
        connections.remove(id);
    }

    @Override
    public IConnection getOrCreateConnection(String remoteCdnIp) throws Exception {
        Connection connection = connections.get(remoteCdnIp);

        if (connection == null) {
            if (log.isDebugEnabled()) {
                log.debug("Create connection, ip " + remoteCdnIp);
            }
            connection = new Connection(remoteCdnIp);
            Connection existing = connections.putIfAbsent(remoteCdnIp, connection);
            if (existing != null) {
                connection = existing;
            }
        }

        // A session is opened only when none is held; Connection clears a session that reached
        // DISCONNECTED or FAILED, so the next call opens a fresh one.
        if (connection.getOutbound() == null) {
            if (log.isDebugEnabled()) {
                log.debug("Create outbound session for connection " + remoteCdnIp);
            }

            URI uri = new URI("ws://" + remoteCdnIp + ":" + address.getPort() + "/");

            if (log.isDebugEnabled()) {
                log.debug("connect to " + uri);
            }
            connection.setOutbound(outboundManager.createSession(uri));
        }

        return connection;
    }

    private void startServer(CDNConfig cfg) {
        CDNClients clients = new CDNClients(cfg.getInboundAuditorInterval(), cfg.getInboundConnectionUnansweredPing());
        clients.setListener(this);

        final ServerBootstrap bootstrap = new ServerBootstrap(cfg.getFactory());
        // Enable TCP_NODELAY if configured
        if (cfg.isTcpNoDelay()) {
            bootstrap.setOption("child.tcpNoDelay", true);
        }

        // Zero is passed when inbound read timeouts are disabled in the config.
        int readTimeoutSec = 0;
        if (cfg.isInboundReadTimeout()) {
            readTimeoutSec = cfg.getInboundReadTimeoutSec();
        }
        bootstrap.setPipelineFactory(new WSPipelineFactory(clients, cfg.getServerSslContext(), securityService, readTimeoutSec));
        // Bind and start to accept incoming connections.
        final Channel channel = bootstrap.bind(address);
        // Add shutdown hook.
        Runtime.getRuntime().addShutdownHook(new WSShutdownHandler(channel, clients));
        log.info("Listening CDN on address " + address.getAddress() + " port " + address.getPort());
    }
}
