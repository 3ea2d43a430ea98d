package com.norvanix.bwe.remote.control;

/**
 * State of the remote rate control: hold the rate, raise it, or lower it.
 */
public enum RateChange {
    /**
     * Ordinal values follow this order: HOLD, INCREASE, DECREASE.
     */
    HOLD, INCREASE, DECREASE
}
