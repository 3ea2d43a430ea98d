/*
 * Collects stream, connection and CDN events from any thread and writes them to a database in
 * batches on a single consumer thread. Each log method takes a reusable event object from its
 * type's EventBuffer pool, fills it and offers it to a bounded queue. The consumer polls that
 * queue and adds each event to its buffer; when the buffer answers FLUSH, the consumer binds the
 * pending events to a prepared insert and runs the batch. A settings reload becomes
 * ConfigurationEvent entries on the same queue, so buffer limits change on the consumer thread,
 * and a change of the enabled flag starts or stops the connection and consumer.
 */
package com.norvanix.rels;

import com.norvanix.database2.DatabaseConnector;
import com.norvanix.rels.event.BufferStatus;
import com.norvanix.rels.event.CdnEvent;
import com.norvanix.rels.event.CdnEventType;
import com.norvanix.rels.event.ConfigurationEvent;
import com.norvanix.rels.event.ConnectionEvent;
import com.norvanix.rels.event.ConnectionState;
import com.norvanix.rels.event.Event;
import com.norvanix.rels.event.EventBuffer;
import com.norvanix.rels.event.SessionState;
import com.norvanix.rels.event.StreamEvent;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.sql.PreparedStatement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteEventLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteEventLogger.class);

    /**
     * Built eagerly when the class loads, so the constructor connects and starts the consumer at
     * that moment whenever RELS_ENABLED is true.
     */
    private static final RemoteEventLogger INSTANCE = new RemoteEventLogger();

    /**
     * The log methods read this without the lock; volatile makes a change from the settings
     * listener visible to producer threads.
     */
    private volatile boolean enabled;
    private final Object lock = new Object();
    /**
     * Bounded by RELS_EVENT_BUFFER_MAX_SIZE; when it is full, offer fails and the event is dropped
     * instead of blocking the caller.
     */
    private final BlockingQueue<Event> eventQueue;
    /**
     * Replaced by each startLogging; stopLogging only signals the current instance.
     */
    private EventConsumer consumer;

    private static final String STREAM_INSERT_SQL =
            "INSERT INTO StreamEvent (" +
                    "timestamp, " +
                    "ip, " +
                    "sessionId, " +
                    "mediaSessionId, " +
                    "streamName, " +
                    "eventType, " +
                    "eventPayload" +
                    ") VALUES (?, ?, ?, ?, ?, ?, ?)";

    private static final String CONNECTION_INSERT_SQL =
            "INSERT INTO ConnectionEvent (" +
                    "timestamp, " +
                    "ip, " +
                    "sessionId, " +
                    "eventType, " +
                    "eventPayload" +
                    ") VALUES (?, ?, ?, ?, ?)";

    /**
     * With no column list, the five values bind by position to CDNEvent's columns, in the order
     * CdnEvent.bindTo sets them.
     */
    private static final String CDN_INSERT_SQL = "INSERT INTO CDNEvent VALUES (?, ?, ?, ?, ?)";

    /**
     * Each createEvent makes a new object only when that buffer's pool is empty; all three buffers
     * take the same size and interval settings.
     */
    private EventBuffer<StreamEvent> streamBuffer = new EventBuffer<>(
            Settings.RELS_EVENT_BUFFER_INITIAL_SIZE.getValue(),
            Settings.RELS_EVENT_BUFFER_MAX_SIZE.getValue(),
            Settings.RELS_EVENT_BUFFER_INTERVAL.getValue()
    ) {

        @Override
        protected StreamEvent createEvent() {
            return new StreamEvent();
        }
    };

    private final EventBuffer<ConnectionEvent> connectionBuffer = new EventBuffer<>(
            Settings.RELS_EVENT_BUFFER_INITIAL_SIZE.getValue(),
            Settings.RELS_EVENT_BUFFER_MAX_SIZE.getValue(),
            Settings.RELS_EVENT_BUFFER_INTERVAL.getValue()
    ) {

        @Override
        protected ConnectionEvent createEvent() {
            return new ConnectionEvent();
        }
    };

    private final EventBuffer<CdnEvent> cdnBuffer = new EventBuffer<>(
            Settings.RELS_EVENT_BUFFER_INITIAL_SIZE.getValue(),
            Settings.RELS_EVENT_BUFFER_MAX_SIZE.getValue(),
            Settings.RELS_EVENT_BUFFER_INTERVAL.getValue()
    ) {

        @Override
        protected CdnEvent createEvent() {
            return new CdnEvent();
        }
    };

    private DatabaseConnector databaseConnector;

    public static RemoteEventLogger getInstance() {
        return INSTANCE;
    }

    private RemoteEventLogger() {
        eventQueue = new LinkedBlockingQueue<>(Settings.RELS_EVENT_BUFFER_MAX_SIZE.getValue());
        databaseConnector = new DatabaseConnector();
        enabled = Settings.RELS_ENABLED.getValue();
        // Runs on every settings reload; holding lock keeps two reloads from starting or stopping
        // the consumer at the same time.
        SettingsLoader.addListener(() -> {
            synchronized (lock) {
                // enabled / disabled state may be changed
                boolean newEnabled = Settings.RELS_ENABLED.getValue();
                // buffers are reconfigured on the consumer thread
                eventQueue.offer(new ConfigurationEvent(connectionBuffer,
                        Settings.RELS_EVENT_BUFFER_MAX_SIZE.getValue(),
                        Settings.RELS_EVENT_BUFFER_INTERVAL.getValue()
                ));
                eventQueue.offer(new ConfigurationEvent(streamBuffer,
                        Settings.RELS_EVENT_BUFFER_MAX_SIZE.getValue(),
                        Settings.RELS_EVENT_BUFFER_INTERVAL.getValue()
                ));
                eventQueue.offer(new ConfigurationEvent(cdnBuffer,
                        Settings.RELS_EVENT_BUFFER_MAX_SIZE.getValue(),
                        Settings.RELS_EVENT_BUFFER_INTERVAL.getValue()
                ));
                // Only a change of RELS_ENABLED starts or stops logging; a reload that leaves it
                // unchanged just queues the three ConfigurationEvents.
                if (enabled != newEnabled) {
                    enabled = newEnabled;
                    if (newEnabled) {
                        startLogging();
                    } else {
                        stopLogging();
                    }
                }
            }
        });
        if (enabled) {
            startLogging();
        }
    }

    private void startLogging() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Enable Remote Event Logging System");
        }
        // Connects before the consumer starts, so the first flush has a connection on which to
        // prepare its statement.
        databaseConnector.connect(Settings.RELS_DATABASE_ADDRESS.getValue());
        consumer = new EventConsumer();
        consumer.start();
    }

    private void stopLogging() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Disable Remote Event Logging System");
        }
        databaseConnector.disconnect();
        // The consumer leaves its loop only after its current poll returns, up to
        // RELS_CONSUMER_INTERVAL ms later.
        consumer.stopConsumer();
    }

    private void enqueue(Event event) {
        boolean offer = eventQueue.offer(event);
        if (LOGGER.isDebugEnabled() && !offer) {
            LOGGER.debug("Failed to add stream event, queue is full");
        }
    }

    public void logStreamEvent(Stream stream, SessionState state, Object payload) {
        // Checked before acquire, so a disabled logger takes nothing from the pool.
        if (!enabled) {
            // do nothing
            return;
        }
        // A null stream is dropped silently, again before any pooled object is taken.
        if (stream == null) {
            return;
        }
        // This may be an event recycled by an earlier flush; set overwrites every field it
        // carries.
        StreamEvent event = streamBuffer.acquire();
        event.set(
                System.currentTimeMillis(),
                stream.getSessionId(),
                stream.getMediaSessionId(),
                stream.getName(),
                state,
                payload
        );
        enqueue(event);
    }

    public void logConnectionEvent(String sessionId, ConnectionState state, Object payload) {
        if (!enabled) {
            // do nothing
            return;
        }
        // A null sessionId is dropped before any pooled object is taken.
        if (sessionId == null) {
            return;
        }
        ConnectionEvent event = connectionBuffer.acquire();
        event.set(
                System.currentTimeMillis(),
                sessionId,
                state,
                payload
        );
        enqueue(event);
    }

    public void logCdnEvent(String sessionId, CdnEventType type, Object payload) {
        if (!enabled) {
            // do nothing
            return;
        }
        if (sessionId == null) {
            return;
        }
        // Same acquire, fill and enqueue steps as the other two log methods, on the CDN buffer.
        CdnEvent event = cdnBuffer.acquire();
        event.set(
                System.currentTimeMillis(),
                sessionId,
                type,
                payload
        );
        enqueue(event);
    }

    /**
     * The only thread that calls add, flush and configure on the three buffers, so their pending
     * lists need no locking of their own.
     */
    class EventConsumer extends Thread {

        /**
         * Poll timeout: how long the loop waits for an event before it checks running again.
         */
        private final long intervalMs = Settings.RELS_CONSUMER_INTERVAL.getValue();
        private boolean running = true;
        private final Object lock = new Object();

        @Override
        public void run() {
            boolean keepRunning = true;
            while (keepRunning) {
                try {
                    // A timed poll instead of take lets a stop request be noticed even when no
                    // events arrive.
                    Event event = eventQueue.poll(intervalMs, TimeUnit.MILLISECONDS);
                    if (event != null) {
                        switch (event.getEventType()) {
                            case CONNECTION:
                                // On FLUSH the whole pending list, this event included, goes out
                                // as one batch on a fresh PreparedStatement that
                                // try-with-resources closes.
                                if (connectionBuffer.add((ConnectionEvent) event).equals(BufferStatus.FLUSH)) {
                                    try (PreparedStatement statement = databaseConnector.getConnection()
                                            .prepareStatement(CONNECTION_INSERT_SQL)) {
                                        // flush empties pending and returns the events to the pool
                                        // before executeBatch runs, so when the batch fails the
                                        // error is logged and those rows are not sent again.
                                        connectionBuffer.flush(statement);
                                        statement.executeBatch();
                                    } catch (Throwable t) {
                                        LOGGER.error("Failed to execute batch insertion", t);
                                    }
                                }
                                break;
                            case STREAM:
                                if (streamBuffer.add((StreamEvent) event).equals(BufferStatus.FLUSH)) {
                                    try (PreparedStatement statement = databaseConnector.getConnection()
                                            .prepareStatement(STREAM_INSERT_SQL)) {
                                        streamBuffer.flush(statement);
                                        statement.executeBatch();
                                    } catch (Throwable t) {
                                        LOGGER.error("Failed to execute batch insertion", t);
                                    }
                                }
                                break;
                            case CDN:
                                if (cdnBuffer.add((CdnEvent) event).equals(BufferStatus.FLUSH)) {
                                    try (PreparedStatement statement = databaseConnector.getConnection()
                                            .prepareStatement(CDN_INSERT_SQL)) {
                                        cdnBuffer.flush(statement);
                                        statement.executeBatch();
                                    } catch (Exception e) {
                                        LOGGER.error("Failed to execute batch insertion", e);
                                    }
                                }
                                break;
                            // Applies the new max size and interval here, between two adds, so a
                            // buffer never sees them change in the middle of an add.
                            case CONFIGURATION:
                                ((ConfigurationEvent) event).apply();
                                break;
                        }
                    }
                    // running is read under the consumer's own lock, the same lock stopConsumer
                    // takes.
                    synchronized (lock) {
                        keepRunning = running;
                    }
                } catch (Throwable t) {
                    LOGGER.error("RELS consumer got error", t);
                }
            }
        }

        public void stopConsumer() {
            synchronized (lock) {
                running = false;
            }
        }
    }
}
