package com.norvanix.concurrent;

import java.util.concurrent.ScheduledFuture;

/**
 * Periodic jobs on the process-wide scheduler of TaskScheduler.
 */
public class Scheduler
{
	/**
	 * Runs r every periodMillis, the first time after initialDelayMillis.
	 */
	public static ScheduledFuture<?> schedule(Runnable r, long initialDelayMillis, long periodMillis)
	{
		// The returned future cancels the job. Timing and threads are those of TaskScheduler.
		return TaskScheduler.scheduleAtFixedRateMillis(r, initialDelayMillis, periodMillis);
	}
}
