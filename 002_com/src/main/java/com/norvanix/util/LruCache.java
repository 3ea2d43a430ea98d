package com.norvanix.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> extends LinkedHashMap<K, V> {

    protected final int maxEntries;

    public LruCache(int initialEntries, int maxEntries) {
        // Access order, so the least recently used entry is evicted first
        super(initialEntries, 0.8f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each put. Once the size exceeds maxEntries, the least recently accessed
        // entry is dropped.
        return size() > maxEntries;
    }
}
