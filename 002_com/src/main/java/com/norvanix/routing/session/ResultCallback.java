package com.norvanix.routing.session;

/**
 * Data result callback
 */
public interface ResultCallback {
    void accept(Object data);
}
