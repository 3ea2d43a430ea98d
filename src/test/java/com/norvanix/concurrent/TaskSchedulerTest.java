/*
 * Checks that a one-shot job on TaskScheduler fires within two seconds, and that a periodic job on
 * Scheduler runs at least three times.
 */
package com.norvanix.concurrent;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * One-shot and periodic jobs on the shared scheduler, delays in milliseconds.
 */
public class TaskSchedulerTest {

    @Test
    public void runsOnceAndPeriodically() throws Exception {
        CountDownLatch once = new CountDownLatch(1);
        TaskScheduler.schedule(once::countDown, 10L);
        assertTrue(once.await(2, TimeUnit.SECONDS));

        CountDownLatch ticks = new CountDownLatch(3);
        ScheduledFuture<?> periodic = Scheduler.schedule(ticks::countDown, 0, 10);
        assertTrue(ticks.await(2, TimeUnit.SECONDS));
        // cancel(false) stops further runs without interrupting one that is in progress.
        periodic.cancel(false);
    }
}
