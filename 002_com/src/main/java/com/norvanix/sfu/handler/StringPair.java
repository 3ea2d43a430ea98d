/*
 * Mutable holder for two strings, set through the two-argument constructor or the setters; with
 * the empty constructor both start null.
 */
package com.norvanix.sfu.handler;

/**
 * String pair
 */
public class StringPair {
    String first;
    String second;


    public StringPair() {
    }

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }
}
