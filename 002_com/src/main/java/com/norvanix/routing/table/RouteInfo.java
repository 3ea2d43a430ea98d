/*
 * Immutable name, track count and activity of one sub-route, built by CompositeRoute for its
 * snapshot.
 */
package com.norvanix.routing.table;

/**
 * Named route state
 */
public class RouteInfo implements RouteView {
    private final String name;
    private final int count;
    private final boolean active;

    /**
     * Protected, so only this package or subclasses create instances.
     */
    protected RouteInfo(String name, int count, boolean active) {
        this.name = name;
        this.count = count;
        this.active = active;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isActive() {
        return active;
    }
}
