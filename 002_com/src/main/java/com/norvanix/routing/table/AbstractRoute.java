/*
 * Base for routes: it holds a listener set and a lock object that subclasses synchronise on. Each
 * notify method calls every listener in turn. An exception from one listener is logged and
 * swallowed, so the remaining listeners still run.
 */
package com.norvanix.routing.table;

import com.norvanix.routing.logging.LogProvider;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Route base
 */
public abstract class AbstractRoute implements Route {

    protected final Logger log;
    /**
     * Concurrent key set, so listeners can be added or removed while a notification loop iterates
     * it.
     */
    private final Set<RouteListener> listeners;
    protected final Object lock;

    public AbstractRoute(LogProvider context) {
        listeners = ConcurrentHashMap.newKeySet();
        // Every subclass logs under the Route class name.
        log = context.getLogger(Route.class);
        lock = new Object();
    }

    @Override
    public void addListener(RouteListener listener) {
        // A null listener is ignored; DefaultRouteRegistry creates simple routes with a null
        // listener.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(RouteListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Notify that route added
     */
    protected void notifyRouteAdded() {
        for (RouteListener l : listeners) {
            try {
                l.onRouteAdded(this);
            } catch (Exception e) {
                log.error("Failed to notify listener", e);
            }
        }
    }

    /**
     * Notify that route deleted
     */
    protected void notifyRouteRemoved() {
        for (RouteListener l : listeners) {
            try {
                l.onRouteRemoved(this);
            } catch (Exception e) {
                log.error("Failed to notify listener", e);
            }
        }
    }

    protected void notifyQualityChanged(String label, boolean active) {
        for (RouteListener l : listeners) {
            try {
                l.onQualityChanged(this, label, active);
            } catch (Exception e) {
                log.error("Failed to notify listener", e);
            }
        }
    }
}
