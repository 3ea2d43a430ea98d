package com.norvanix.server.rtmfp.model;

/**
 * Holder of a single value
 */
public class ValueHolder {
    /**
     * Untyped slot; callers must cast the value they read back.
     */
    protected Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
