package com.norvanix.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * a class for LRU cache
 * @param <K> key
 * @param <V> value
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {

    protected final int maxSize;

    /**
     * constructor
     * @param initialCapacity initial capacity
     * @param maxSize max size
     */
    public LruCache(int initialCapacity, int maxSize) {
        // Access order (true) makes get() move an entry to the newest position, so eviction
        // removes the least recently used entry.
        super(initialCapacity, 0.80f, true);
        this.maxSize = maxSize;
    }

    /**
     * removes most old record if map size is more than class max size
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Called after each put, so the map is held at most at maxSize by removing one eldest
        // entry per insert.
        return size() > maxSize; //если размер мап будет больше максимально разрешенного
    }
}
