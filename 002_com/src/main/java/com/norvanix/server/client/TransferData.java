package com.norvanix.server.client;

import com.norvanix.util.Throttle;

/**
 * Generic data model class for inbound traffic processing.
 *
 */
public abstract class TransferData {
    /**
     * @param key key name
     * @return String as associated with key name
     */
    public String getString(String key) {
        // The one-argument getters pass null as the default, so a missing key gives null.
        return getString(key, null);
    }
    public abstract String getString(String key, String aDefault);
    /**
     * @param key key name
     * @return Integer as associated with key name
     */
    public Integer getInteger(String key) {
        return getInteger(key, null);
    }
    public abstract Integer getInteger(String key, Integer def);
    /**
     * @param key key name
     * @return Double as associated with key name
     */
    public Double getNumber(String key) {
        return getNumber(key, null);
    }
    public abstract Double getNumber(String key, Double def);
    /**
     * @param key key name
     * @return Date as associated with key name
     */
    public Throttle getDate(String key) {
        return getDate(key, null);
    }
    /**
     * Named Date, but the value type is Throttle.
     */
    public abstract Throttle getDate(String key, Throttle def);
    /**
     * @param key key name
     * @return Boolean as associated with key name
     */
    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }
    public abstract Boolean getBoolean(String key, Boolean def);
}
