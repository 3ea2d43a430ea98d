/*
 * Holds three integers, set only through the package-private constructor and exposed by no
 * accessor.
 */
package com.norvanix.server.rtmfp.streams;

public class StreamIds {
    private int first;
    private int second;
    private int third;

    StreamIds(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
