/*
 * Owns the single JDBC connection and routes incoming FREP packets to three record writers that
 * share it. connect opens the connection, schedules a recurring validity check and pushes the
 * result, possibly null, into every writer. When connect fails, it schedules another attempt, so
 * it retries each second until one succeeds. disconnect cancels both scheduled tasks, closes the
 * connection and clears it from the writers. All changes to the connection, address and tasks
 * happen under one reentrant lock, so a scheduled task can call disconnect and then connect while
 * already holding it.
 */
package com.norvanix.database;

import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.packet.AbstractPacket;
import com.norvanix.protocol.connection.ConnectMessage;
import com.norvanix.protocol.connection.ConnectionStatusMessage;
import com.norvanix.protocol.stream.StreamMessage;
import com.norvanix.protocol.stream.StreamStatusMessage;
import com.norvanix.packet.cdn.CdnEventPacket;
import com.norvanix.sdk.setting.Settings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseManager.class);

    /**
     * Serves as the wait before a retry after a failed connect, and as both interval arguments of
     * the validity check.
     */
    private static final long RECONNECT_INTERVAL_MS = 1000L;
    /**
     * Bounds, in seconds, both the driver login wait and each isValid call.
     */
    private static final int LOGIN_TIMEOUT_SEC = 2;

    private Connection connection = null;
    private final ConnectionRecordWriter connectionWriter;
    private final StreamRecordWriter streamWriter;
    private final CdnRecordWriter cdnWriter;
    private final Object lock = new Object();
    /**
     * Read once at construction and overwritten by connect and reloadAddress. Scheduled tasks
     * reconnect to whatever address it holds when they run.
     */
    private String address = Settings.FREP_DATABASE_ADDRESS.getValue();

    private ScheduledFuture reconnectTask = null;
    private ScheduledFuture validationTask = null;

    public DatabaseManager() {
        connectionWriter = new ConnectionRecordWriter();
        streamWriter = new StreamRecordWriter();
        cdnWriter = new CdnRecordWriter();
    }

    public void connect(String address) {
        synchronized (lock) {
            this.address = address;
            try {
                // setLoginTimeout is a static DriverManager setting, so it applies to every JDBC
                // login in this JVM, not only this one.
                DriverManager.setLoginTimeout(LOGIN_TIMEOUT_SEC);
                connection = DriverManager.getConnection(address);
                // Periodically check the connection and reconnect if it is no longer valid and
                // still the current one, so a disconnect during a check is not undone
                final Connection current = connection;
                validationTask = TaskScheduler.scheduleAtFixedRate(() -> {
                    try {
                        if (!current.isValid(LOGIN_TIMEOUT_SEC)) {
                            LOGGER.error("Failed to validate DB connection");
                            synchronized (lock) {
                                if (connection == current) {
                                    disconnect();
                                    connect(this.address);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("Failed to check database connection, reconnect");
                        synchronized (lock) {
                            if (connection == current) {
                                disconnect();
                                connect(this.address);
                            }
                        }
                    }
                }, RECONNECT_INTERVAL_MS, RECONNECT_INTERVAL_MS);
                LOGGER.info("Connected to database " + address);
            } catch (Throwable e) {
                // Catching Throwable routes even errors from driver loading here. The writers then
                // receive null and drop packets until a retry succeeds.
                LOGGER.error("Failed to connect to database", e);
                connection = null;
                // Each failure schedules one retry. If that retry fails, its own call schedules
                // the next one.
                reconnectTask = TaskScheduler.schedule(() -> connect(this.address), RECONNECT_INTERVAL_MS);
            }
            // This runs on both the success and failure paths, so each writer sees the outcome of
            // this attempt: the new connection or null.
            connectionWriter.setConnection(connection);
            streamWriter.setConnection(connection);
            cdnWriter.setConnection(connection);
        }
    }

    public void reloadAddress() {
        String newAddress = Settings.FREP_DATABASE_ADDRESS.getValue();
        synchronized (lock) {
            // An unchanged address leaves the open connection untouched.
            if (!newAddress.equals(address)) {
                address = newAddress;
                disconnect();
                connect(newAddress);
            }
        }
    }

    public void disconnect() {
        synchronized (lock) {
            if (reconnectTask != null) {
                // cancel(true) may interrupt a retry that is already running.
                reconnectTask.cancel(true);
                reconnectTask = null;
            }
            if (validationTask != null) {
                // cancel(false) lets a running check finish. This matters because the check itself
                // calls disconnect before reconnecting.
                validationTask.cancel(false);
                validationTask = null;
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    LOGGER.error("Failed to close connect to database.", e);
                }
                connection = null;
            }
            connectionWriter.setConnection(connection);
            streamWriter.setConnection(connection);
            cdnWriter.setConnection(connection);
        }
    }

    /**
     * The node id is used only for inserts, since updates match existing rows by session fields.
     * This method takes no lock; each writer reads the connection under its own lock.
     */
    public void handlePacket(AbstractPacket<?> pkt, String srcNodeId) {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Handle packet " + pkt);
        try {
            switch (pkt.getType()) {
                case CONNECT:
                    connectionWriter.insertConnection((ConnectMessage) pkt, srcNodeId);
                    break;
                case CONNECTION_STATUS_EVENT:
                    connectionWriter.updateConnection((ConnectionStatusMessage) pkt);
                    break;
                case STREAM:
                    streamWriter.insertStream((StreamMessage) pkt, srcNodeId);
                    break;
                case STREAM_STATUS_EVENT:
                    streamWriter.updateStream((StreamStatusMessage) pkt);
                    break;
                case CDN_EVENT:
                    cdnWriter.insertCdnEvent((CdnEventPacket)pkt, srcNodeId);
                    break;
                default:
                    LOGGER.warn("Unknown FREP packet: " + pkt);
            }
        } catch (Exception e) {
            // Any failure, including a wrong cast or an SQL error, is logged and the packet is
            // dropped. Nothing is rethrown to the caller.
            LOGGER.error("Failed to process database request, packet " + pkt, e);
        }
    }
}
