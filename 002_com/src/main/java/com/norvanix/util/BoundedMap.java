package com.norvanix.util;

/**
 * A map that keeps at most maxEntries, dropping the least recently used entry first.
 */
public class BoundedMap<K, V> extends LruCache<K, V> {

    /**
     * initialEntries sizes the map at the start, and maxEntries caps it.
     */
    public BoundedMap(int initialEntries, int maxEntries) {
        super(initialEntries, maxEntries);
    }
}
