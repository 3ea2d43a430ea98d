package com.norvanix.routing.table;

/**
 * Route interface
 */
public interface RouteView {

    /**
     * Get route name
     * @return route name
     */
    String getName();

    /**
     * Get routed tracks count
     * @return tracks count
     */
    int getCount();

    /**
     * Check route active - has resources
     * @return true if active
     */
    boolean isActive();

}
