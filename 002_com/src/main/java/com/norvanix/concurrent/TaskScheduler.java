/*
 * Holds one process-wide scheduled executor, created at class load, and exposes static methods
 * that schedule one-shot or fixed-rate tasks on it, mostly with times in milliseconds. Cancelled
 * tasks leave the queue at once, and a purge also runs every 60 seconds. All work shares the same
 * core threads, so long tasks can delay others when every thread is busy.
 */
package com.norvanix.concurrent;

import com.norvanix.sdk.setting.Settings;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskScheduler
{
	private static final ScheduledThreadPoolExecutor scheduledExecutor;
	
	static 
	{
		scheduledExecutor = new ScheduledThreadPoolExecutor(Settings.SCHEDULING_SERVICE_CORE_THREADS.getValue()
			, new NamingThreadFactory("FScheduling"));

		// Without this, a cancelled task stays queued until its delay elapses and keeps its
		// Runnable reachable.
		scheduledExecutor.setRemoveOnCancelPolicy(true);
		scheduledExecutor.scheduleAtFixedRate(scheduledExecutor::purge, 60, 60, TimeUnit.SECONDS);
	}

    /**
     * Runs r once after delayMillis.
     */
    public static ScheduledFuture<?> schedule(Runnable r, long delayMillis)
    {
        return scheduleAfterMillis(r, delayMillis);
    }

    /**
     * Runs r every periodMillis, the first time after initialDelayMillis.
     */
    public static ScheduledFuture<?> schedule(Runnable r, long initialDelayMillis, long periodMillis)
    {
        return scheduleAtFixedRateMillis(r, initialDelayMillis, periodMillis);
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable r, long initialDelayMillis, long periodMillis)
    {
        return scheduleAtFixedRateMillis(r, initialDelayMillis, periodMillis);
    }

    public static ScheduledFuture<?> scheduleAfterMillis(Runnable r, final long millis) 
	{
        return scheduledExecutor.schedule(r, millis, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Despite its name, delay is the period between start times, not a gap after each run ends.
     */
    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable r, long initialDelay, long delay, TimeUnit unit)
    {
    	return scheduledExecutor.scheduleAtFixedRate(r, initialDelay, delay, unit);
    }
    
    /**
     * The first run is due at once, because the initial delay is 0.
     */
    public static ScheduledFuture<?> scheduleAtFixedRateFromNow(Runnable r, long delay, TimeUnit unit)
    {
    	return scheduleAtFixedRate(r, 0, delay, unit);
    }

    /**
     * initialDelay is in milliseconds too, like the period.
     */
    public static ScheduledFuture<?> scheduleAtFixedRateMillis(Runnable r, long initialDelay, long millis)
    {
    	return scheduleAtFixedRate(r, initialDelay, millis, TimeUnit.MILLISECONDS);
    }
}
