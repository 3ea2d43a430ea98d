/*
 * Contract for recording debug entries, writing them out with flush, stopping, and checking
 * whether a Category is enabled.
 */
package com.norvanix.sdk.flightrecorder;

public interface IFlightRecorder {
    void record(Object entity);
    void flush();
    void stop();
    boolean isCategoryEnabled(Category category);
}
