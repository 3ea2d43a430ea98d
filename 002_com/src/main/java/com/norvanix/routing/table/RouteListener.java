package com.norvanix.routing.table;

/**
 * Route listener
 */
public interface RouteListener {

    /**
     * Track registred
     * @param route record
     */
    void onRouteAdded(Route route);

    /**
     * Track deleted
     * @param route route ids
     */
    void onRouteRemoved(Route route);

    /**
     * Quality updated
     * @param route route updated
     * @param newQuality new quality
     * @param active true when quality active
     */
     default void onQualityChanged(Route route, String newQuality, boolean active) {
     }

}
