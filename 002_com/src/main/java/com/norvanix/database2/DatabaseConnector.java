/*
 * Keeps one ClickHouse JDBC connection open and repairs it. connect opens it through a data source
 * with a 2-second login timeout. It then starts a task that checks the connection every second,
 * first after one second; a failed check or an exception closes the connection and connects again
 * to the stored address. A failed open schedules another connect one second later. disconnect
 * cancels both tasks and closes the connection, and reconfigure reconnects only when the address
 * setting has changed. State changes happen under one reentrant monitor, so the tasks can call
 * disconnect and connect while holding it.
 */
package com.norvanix.database2;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.concurrent.TaskScheduler;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.yandex.clickhouse.ClickHouseConnectionImpl;
import ru.yandex.clickhouse.ClickHouseDataSource;

/**
 * Clickhouse database JDBC connector
 *
 */
public class DatabaseConnector {

    private final static Logger logger = LoggerFactory.getLogger(DatabaseConnector.class);

    private static final int TIMEOUT_SECONDS = 2;
    private static final long RETRY_DELAY_MS = 1000;

    private ClickHouseDataSource dataSource;
    private ClickHouseConnectionImpl connection;
    private String address;
    /**
     * Guards address, dataSource, connection and both task handles; connect, disconnect,
     * reconfigure and the validation task take it before changing them.
     */
    private final Object lock = new Object();
    private ScheduledFuture reconnectTask = null;
    private ScheduledFuture validationTask = null;

    public void connect(String address) {
        logger.info("Init connection to DB " + address);
        synchronized (lock) {
            try {
                this.address = address;
                dataSource = new ClickHouseDataSource(address);
                dataSource.setLoginTimeout(TIMEOUT_SECONDS);
                connection = (ClickHouseConnectionImpl)dataSource.getConnection();
                // Captured so the validation task can later tell whether its own connection is
                // still the current one.
                final ClickHouseConnectionImpl current = connection;
                validationTask = TaskScheduler.scheduleAtFixedRateMillis(() -> {
                    try {
                        if (!current.isValid(TIMEOUT_SECONDS)) {
                            logger.error("Failed to validate DB connection");
                            synchronized (lock) {
                                // Only the task of the current connection reconnects, so a task
                                // left from an older connection, already replaced by reconfigure
                                // or another reconnect, cannot close the newer one.
                                if (connection == current) {
                                    disconnect();
                                    connect(this.address);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Failed to check database connection, reconnect", e);
                        synchronized (lock) {
                            if (connection == current) {
                                disconnect();
                                connect(this.address);
                            }
                        }
                    }
                }, 1000, 1000);
            } catch (Throwable e) {
                logger.warn("Failed to create DB connection to " + this.address, e);
                connection = null;
                // The retry calls connect again, and that schedules the next retry if it fails
                // too, so an attempt is made every second until one succeeds.
                reconnectTask = TaskScheduler.scheduleAfterMillis(() -> connect(this.address), RETRY_DELAY_MS);
            }
        }
    }

    public ClickHouseConnectionImpl getConnection() {
        return connection;
    }

    public void disconnect() {
        logger.info("Close DB connection");
        synchronized (lock) {
            if (reconnectTask != null) {
                reconnectTask.cancel(true);
                reconnectTask = null;
            }
            if (validationTask != null) {
                // Not interrupted, because disconnect may be running inside this very task after a
                // failed check.
                validationTask.cancel(false);
                validationTask = null;
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    logger.error("Failed to close connect to database.", e);
                }
                connection = null;
            }
        }
    }

    public void reconfigure() {
        logger.info("Reconfigure DB connection");
        String newAddress = Settings.RELS_DATABASE_ADDRESS.getValue();
        synchronized (lock) {
            // An unchanged address keeps the existing connection; a changed one replaces it, and
            // disconnect also stops the old validation task.
            if (!newAddress.equals(address)) {
                address = newAddress;
                disconnect();
                connect(newAddress);
            }
        }
    }

}
