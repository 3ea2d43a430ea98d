/*
 * Batches events of one type and pools their objects for reuse. Producer threads call acquire,
 * which is guarded by lock, while add, flush and configure are called from one consumer thread and
 * touch pending without locking. add reports FLUSH once the interval since the last flush has
 * passed or pending reaches maxSize; flush then binds every pending event, resets it and returns
 * it to the pool.
 */
package com.norvanix.rels.event;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class EventBuffer<T extends Event> {

    private final Object lock = new Object();
    private int maxSize;
    private long interval;

    private final ArrayList<T> pending;
    private final LinkedList<T> pool;
    /**
     * Stays -1 until the first add, which starts the interval clock instead of flushing.
     */
    private long lastFlushTime = -1;

    public EventBuffer(int initialSize, int maxSize, long interval) {
        pending = new ArrayList<>(initialSize);
        pool = new LinkedList<>();
        this.maxSize = maxSize;
        this.interval = interval;
    }

    public T acquire() {
        synchronized (lock) {
            T event = pool.poll();
            if (event == null) {
                event = createEvent();
            }
            return event;
        }
    }

    protected abstract T createEvent();

    /**
     * Example with interval 5000 and maxSize 100: the first add only sets lastFlushTime, and later
     * adds return FLUSH once 5000 ms have passed or the 100th event is pending. The decision is
     * made only on add, so an idle buffer keeps its events until the next one arrives.
     */
    public BufferStatus add(T event) {
        BufferStatus status = BufferStatus.OK;
        pending.add(event);
        long currentTimeMillis = System.currentTimeMillis();
        if (lastFlushTime == -1) {
            lastFlushTime = currentTimeMillis;
        } else if (currentTimeMillis - lastFlushTime >= interval) {
            status = BufferStatus.FLUSH;
        } else if (pending.size() >= maxSize) {
            status = BufferStatus.FLUSH;
        }
        return status;
    }

    public void flush(PreparedStatement statement) throws SQLException {
        // If bindTo throws, that event and all the ones after it stay pending and lastFlushTime is
        // not updated, so the next add returns FLUSH again.
        for (Iterator<T> iterator = pending.iterator(); iterator.hasNext();) {
            T event = iterator.next();
            event.bindTo(statement);
            iterator.remove();
            event.reset();
            synchronized (lock) {
                // The pool is capped at maxSize; surplus events are left to the garbage collector.
                if (pool.size() < maxSize) {
                    pool.add(event);
                }
            }
        }
        lastFlushTime = System.currentTimeMillis();
    }

    public void configure(int maxSize, long interval) {
        this.maxSize = maxSize;
        this.interval = interval;
    }
}
