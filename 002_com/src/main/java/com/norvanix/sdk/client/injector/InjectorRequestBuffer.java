package com.norvanix.sdk.client.injector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds pending inject requests by key.
 * A request is removed once it is taken.
 */
public class InjectorRequestBuffer {

    /**
     * Lazily created under the class lock in getInstance.
     */
    private static InjectorRequestBuffer instance;
    private final Map<String, String> injectRequests = new ConcurrentHashMap<>();

    /**
     * Synchronized so concurrent first calls create only one buffer.
     */
    public static synchronized InjectorRequestBuffer getInstance() {
        if (instance == null) {
            instance = new InjectorRequestBuffer();
        }
        return instance;
    }

    public void addRequest(String key, String value) {
        injectRequests.put(key, value);
    }

    /**
     * Removes the entry, so each request is returned at most once; a second call or an unknown key
     * gives null.
     */
    public String getRequest(String key) {
        return injectRequests.remove(key);
    }
}
