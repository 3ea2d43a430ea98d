/*
 * Single-method supplier that every typed provider in this package extends.
 */
package com.norvanix.sfu.settings;

public interface ValueProvider<T> {
    T get();
}
