package com.norvanix.sfu.routing;

/**
 * Event listener for the routing records
 */
public interface RoutingListener {

    /**
     * Notify listener about record readiness
     * @param record routing record
     */
    void onRecordReady(RoutingRecord record);

    /**
     * Notify listener about record status change
     * @param record routing record
     */
    void onRecordChanged(RoutingRecord record);

    /**
     * Defaults to a no-op so listeners that ignore per-rid readiness need not implement it.
     */
    default void onQualityChanged(RoutingRecord record, String rid, boolean ready) {}

}
