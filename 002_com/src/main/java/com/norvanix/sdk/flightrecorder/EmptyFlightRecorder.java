/*
 * No-op flight recorder: it stores and writes nothing, stop has no effect, and every category is
 * reported as disabled.
 */
package com.norvanix.sdk.flightrecorder;

public class EmptyFlightRecorder implements IFlightRecorder {
    @Override
    public void record(Object entity) {
    }

    @Override
    public void flush() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isCategoryEnabled(Category category) {
        return false;
    }
}
