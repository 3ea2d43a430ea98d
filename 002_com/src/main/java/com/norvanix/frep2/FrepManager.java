/*
 * Owns this node's one FREP endpoint, a FrepServer or a FrepClient picked by the configured role.
 * The constructor only snapshots settings, while restart tears down the old endpoint, builds the
 * new one and sets the state to INITIALIZED or FAILED. reconfigure re-reads settings, restarting
 * when the role, server address or port change and pushing a new key into the live endpoint. After
 * construction, client, server, state and config are only touched while holding lock.
 */
package com.norvanix.frep2;

import com.norvanix.frep.FrepRole;
import com.norvanix.database.DatabaseManager;
import com.norvanix.frep.client.FrepClient;
import com.norvanix.frep.server.FrepServer;
import com.norvanix.packet.AbstractPacket;
import com.norvanix.sdk.setting.Settings;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrepManager {

    private static final Logger log = LoggerFactory.getLogger(FrepManager.class);

    private final NetworkConfig config;
    private final Object lock = new Object();
    private FrepClient client;
    private FrepServer server;
    /**
     * NEW until the first restart. stop leaves it unchanged, so it can still read INITIALIZED.
     */
    private ControllerState state = ControllerState.NEW;

    /**
     * No endpoint exists yet, so sendPacket has no effect until restart is called.
     */
    public FrepManager(DatabaseManager connector) {
        config = new NetworkConfig(Settings.FREP_ROLE.getValue(), Settings.IP.getValue(), Settings.FREP_SERVER_IP.getValue(), Settings.FREP_PORT.getValue(), Settings.FREP_SECRET_KEY.getValue(), connector);
    }

    /**
     * Only read when restart next builds a server; a running server keeps the connector it was
     * built with.
     */
    public void setConnector(DatabaseManager connector) {
        synchronized (lock) {
            this.config.connector = connector;
        }
    }

    /**
     * Disposes any current endpoint first, so at most one of server and client is set. Any role
     * but SERVER, including null, builds a client.
     */
    public void restart() {
        if (log.isDebugEnabled()) {
            log.debug("Restart");
        }

        synchronized (lock) {
            if (server != null) {
                server.stop();
                server = null;
            }
            if (client != null) {
                client.dispose();
                client = null;
            }
            if (FrepRole.SERVER.equals(config.role)) {
                try {
                    server = new FrepServer(new InetSocketAddress(config.clientAddress, config.port), config.salt, config.connector);
                    setState(ControllerState.INITIALIZED);
                } catch (Exception ex) {
                    log.error("Failed to initialize FREP controller", ex);
                    setState(ControllerState.FAILED);
                }
            } else {
                try {
                    // The server address is the first argument and the local address the second,
                    // both on the same configured port.
                    client = new FrepClient(new InetSocketAddress(config.serverAddress, config.port), new InetSocketAddress(config.clientAddress, config.port), config.salt);
                    setState(ControllerState.INITIALIZED);
                } catch (Exception ex) {
                    log.error("Failed to initialize FREP client, controller address " + config.serverAddress + ":" + config.port);
                    setState(ControllerState.FAILED);
                }
            }
        }
    }

    /**
     * Leaves state untouched; sendPacket still sends nothing because client is null.
     */
    public void stop() {
        synchronized (lock) {
            if (server != null) {
                server.stop();
                server = null;
            }
            if (client != null) {
                client.dispose();
                client = null;
            }
        }
    }

    /**
     * Sends only in client role after a successful restart; otherwise the packet is dropped.
     * Exceptions are swallowed and logged at debug level only.
     */
    public void sendPacket(AbstractPacket<?> packet) {
        synchronized (lock) {

            try {
                if (state.equals(ControllerState.INITIALIZED) && client != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Send FREP packet " + packet);
                    }
                    client.send(packet);

                }
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed to send packet", ex);
                }
            }
        }
    }

    /**
     * Returns an empty immutable list in client role or before restart.
     */
    public List<String> getNames() {
        synchronized (lock) {
            if (server != null) {
                return server.getClientAddresses();
            }
        }

        return Collections.emptyList();
    }

    /**
     * Returns whatever the server's disconnect returns for this name, or false without a server.
     */
    public boolean isRegistered(String name) {
        synchronized (lock) {
            if (server != null) {
                return server.disconnect(name);
            }
        }

        return false;
    }

    /**
     * restart calls this with lock already held; Java monitors are reentrant, so this does not
     * block.
     */
    private void setState(ControllerState state) {
        synchronized (lock) {
            this.state = state;
        }
    }

    public ControllerState getState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * Only the role, server address, port and key are re-read; the local IP and the connector
     * stay.
     */
    public void reconfigure() {

        synchronized (lock) {

            config.applyConfig(Settings.FREP_ROLE.getValue(), Settings.FREP_SERVER_IP.getValue(), Settings.FREP_PORT.getValue(), Settings.FREP_SECRET_KEY.getValue());
        }
    }

    private class NetworkConfig {

        FrepRole role;
        DatabaseManager connector;
        final String clientAddress;
        String serverAddress;
        int port;
        String salt;

        public NetworkConfig(FrepRole role, String clientAddress, String serverAddress, int port, String salt, DatabaseManager connector) {
            this.role = role;
            this.clientAddress = clientAddress;
            this.serverAddress = serverAddress;
            this.port = port;
            this.salt = salt;
            this.connector = connector;
        }

        /**
         * A change in role, server address or port marks a restart, while a key change alone is
         * applied in place. For example, port 9000 becoming 9001 sets needRestart, and restart
         * then rebuilds the endpoint on 9001.
         */
        public void applyConfig(FrepRole role, String serverAddress, int port, String salt) {

            if (log.isDebugEnabled()) {
                log.debug("Reconfigure, initial config " + this);
            }
            boolean needRestart = false;

            // A stored null counts as a change, so a null role triggers a restart on every call.
            if (this.role == null || !this.role.equals(role)) {
                this.role = role;
                needRestart = true;
            }

            if (this.serverAddress == null || !this.serverAddress.equals(serverAddress)) {
                this.serverAddress = serverAddress;
                needRestart = true;
            }

            if (this.port != port) {
                this.port = port;
                needRestart = true;
            }

            // A new salt is applied to the running client/server without a restart
            if (this.salt == null || !this.salt.equals(salt)) {
                this.salt = salt;
                if (client != null) {
                    client.setAuthToken(salt);
                }
                if (server != null) {
                    server.setAuthKey(salt);
                }
            }


            if (log.isDebugEnabled()) {
                log.debug("Reconfigure final config " + this + " restart " + needRestart);
            }

            // Runs with lock still held by reconfigure. The rebuilt endpoint takes its role,
            // address, port and key from this config.
            if (needRestart) {
                restart();
            }


        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("NetworkConfig{");
            sb.append("role=").append(role);
            sb.append(", connector=").append(connector);
            sb.append(", clientAddress='").append(clientAddress).append('\'');
            sb.append(", serverAddress='").append(serverAddress).append('\'');
            sb.append(", port=").append(port);
            // Hides the key so that logging the config never prints it.
            sb.append(", salt='").append(salt != null ? "****" : null).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    public enum ControllerState {

        NEW, INITIALIZED, FAILED
    }
}
