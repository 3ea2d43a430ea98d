/*
 * Single-method reset hook; every track can hold one as its flusher.
 */
package com.norvanix.track.sink;

public interface Resettable {
    void reset();
}
