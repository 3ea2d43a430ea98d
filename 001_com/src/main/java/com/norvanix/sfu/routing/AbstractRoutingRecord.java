package com.norvanix.sfu.routing;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

import com.norvanix.sfu.logging.LogProvider;

/**
 * Base routing record implementation that contains common fields
 */
public abstract class AbstractRoutingRecord implements RoutingRecord {

    protected final Logger log;

    /**
     * Shared monitor that subclasses use to guard route lists and rebalancing.
     */
    protected final Object lock;

    /**
     * A set of routing records listeners
     */
    private final Set<RoutingListener> listeners = ConcurrentHashMap.newKeySet();

    /**
     * Constructor
     * @param context log context
     */
    public AbstractRoutingRecord(LogProvider context) {
        log = context.getLogger(RoutingRecord.class);
        lock = new Object();
    }

    /**
     * Add record listener
     * @param listener listener to add
     */
    @Override
    public void addListener(RoutingListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Remove record listener
     * @param listener listener to remove
     */
    @Override
    public void removeListener(RoutingListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Notify listeners about routing record readiness
     */
    protected void notifyReady() {
        // Each listener is isolated: an exception is logged and the remaining listeners still get
        // notified.
        for (RoutingListener listener : listeners) {
            try {
                listener.onRecordReady(this);
            } catch (Exception e) {
                log.error("Failed to notify listener", e);
            }
        }
    }

    /**
     * Notify listeners about routing record status change
     */
    protected void notifyChanged() {
        for (RoutingListener listener : listeners) {
            try {
                listener.onRecordChanged(this);
            } catch (Exception e) {
                log.error("Failed to notify listener", e);
            }
        }
    }

    /**
     * Notify listeners about quality readiness change
     */
    protected void notifyQualityChanged(String name, boolean ready) {
        // name is the sub record rid; it can be null when the record is not found in the rid map.
        for (RoutingListener listener : listeners) {
            try {
                listener.onQualityChanged(this, name, ready);
            } catch (Exception e) {
                log.error("Failed to notify listener", e);
            }
        }
    }

}
