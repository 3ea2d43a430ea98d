package com.norvanix.bwe.remote.control;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Incoming bitrate over a sliding window of the last second.
 */
public class InputRateCalc {

    public static final long WINDOW_MS = 1000;

    private final Deque<long[]> samples = new ArrayDeque<long[]>();
    private long bytes;

    /**
     * Counts a packet of {@code size} bytes that arrived at {@code arrivalMs}.
     */
    public synchronized void update(int size, long arrivalMs) {
        samples.addLast(new long[] {arrivalMs, size});
        bytes += size;
        expire(arrivalMs);
    }

    /**
     * @return bits per second received in the window that ends at {@code nowMs}.
     */
    public synchronized long getRate(long nowMs) {
        expire(nowMs);
        // Example: 125000 bytes in the window gives 125000 * 8 * 1000 / 1000 = 1,000,000 bits per
        // second.
        return bytes * 8 * 1000 / WINDOW_MS;
    }

    private void expire(long nowMs) {
        // A sample exactly WINDOW_MS old is dropped, so the window covers (now - 1000, now].
        while (!samples.isEmpty() && samples.peekFirst()[0] <= nowMs - WINDOW_MS) {
            bytes -= samples.removeFirst()[1];
        }
    }
}
