/*
 * Measures how long LockSupport.parkNanos really sleeps for a 20 ms request and derives a
 * corrected interval. run starts THREADS workers that each park COUNT times and add their
 * corrected interval to a shared sum under a static lock. It then polls once a second until no
 * worker is alive and stores the mean in timing. Until run completes, getTiming returns
 * DEFAULT_VALUE, 16 ms in nanoseconds.
 */
package com.norvanix.sdk.media;

import com.norvanix.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

public class Timing extends Thread {

    public static final long DEFAULT_VALUE = 16000000;
    private Long timing = DEFAULT_VALUE;
    /**
     * Requested park length, 20 ms in nanoseconds.
     */
    private final long DELTA = 20000000;
    private static int THREADS = 100;
    private static int COUNT = 1000;
    private List<Thread> threads = new ArrayList<Thread>();
    /**
     * Sum of per-worker corrected intervals; the workers are inner instances that add to it only
     * inside synchronized (lock).
     */
    private long meanDeltaSumm = 0;

    private static Object lock = new Object();

    public Long getTiming() {
        return timing;
    }

    public static void main(String[] args) {
        if (args != null && args.length != 0) {
            // When arguments are given, both must be present: the first sets the worker count and
            // the second the parks per worker.
            THREADS = Integer.parseInt(args[0]);
            COUNT = Integer.parseInt(args[1]);
        }
        // run is called directly, so the measurement runs on the main thread rather than on a new
        // one.
        new Timing().run();
    }

    @Override
    public void run() {
        for (int i = 0; i < THREADS; i++) {
            TimingEntry entry = new TimingEntry();
            threads.add(entry);
            Utils.setThreadName("TimingEntry-" + i, entry);
            entry.start();
        }
        int i = 0;
        boolean isAlive = true;
        while (isAlive) {
            isAlive = false;
            try {
                System.out.println("Timing initialization. It may take about 30 seconds...");
                sleep(1000);
                i++;
                for (Thread thread : threads) {
                    if (thread.isAlive()) {
                        isAlive = true;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("Complete of " + THREADS + " threads");
        // Example: workers averaging 20.1 ms per park each contribute 19,900,000 ns, so timing
        // becomes 19,900,000 and the precision below prints 0.1 ms.
        timing = meanDeltaSumm / THREADS;
        System.out.println("Timing has been initialized: " + timing);
        float precision=((float)(DELTA-timing)/1000000);
        System.out.println("Timer precision(float) = " +precision + " ms");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    class TimingEntry extends Thread {
        private long summ = 0;

        @Override
        public void run() {
            try {
                System.out.println(getName() + " start");
                for (int i = 0; i < COUNT; i++) {
                    long start = System.nanoTime();
                    LockSupport.parkNanos(DELTA);
                    long time = System.nanoTime() - start;
                    summ += time;
                }
                // Park interval corrected by the mean oversleep of this thread
                long meanDelta = DELTA - (summ / COUNT - DELTA);
                synchronized (lock) {
                    meanDeltaSumm += meanDelta;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
