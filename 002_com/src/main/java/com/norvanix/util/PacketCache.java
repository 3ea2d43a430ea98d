package com.norvanix.util;

/**
 * The last packets sent, by sequence number, kept for retransmission on NACK; the least recently
 * used one is dropped once maxEntries are held.
 */
public class PacketCache<K, V> extends LruCache<K, V> {

    /**
     * maxEntries is how many recent packets stay available for NACK.
     */
    public PacketCache(int initialEntries, int maxEntries) {
        super(initialEntries, maxEntries);
    }
}
