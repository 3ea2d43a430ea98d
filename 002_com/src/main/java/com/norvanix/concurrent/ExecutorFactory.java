/*
 * Builds named thread pools from defaults that are read from settings. Bounded pools go through
 * createPool with an ArrayBlockingQueue and the caller-runs policy, so when all max threads are
 * busy and the queue is full, the submitting thread runs the task itself. Idle threads, core ones
 * included, end after the timeout. The cached variants return an unbounded cached pool unless a
 * setting replaces it with the default bounded pool. createExecutor, create, newExecutor and
 * createThreadPool only delegate to those builders.
 */
package com.norvanix.concurrent;

import com.norvanix.sdk.setting.Settings;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorFactory
{
	/**
	 * These values are read once at class load, so settings changed later do not affect these
	 * defaults.
	 */
	public final static int defaultCoreThreads = Settings.THREAD_POOL_DEFAULT_CORE_THREADS.getValue();
	public final static int defaultMaxThreads = Settings.THREAD_POOL_DEFAULT_MAX_THREADS.getValue();
	public final static int defaultThreadTimeoutSec = Settings.THREAD_POOL_DEFAULT_THREAD_TIMEOUT_SEC.getValue();
	public final static int defaultQueueSize = Settings.THREAD_POOL_DEFAULT_QUEUE_SIZE.getValue();
	/**
	 * One handler instance is shared by every pool built here; CallerRunsPolicy keeps no per-pool
	 * state.
	 */
	public final static RejectedExecutionHandler callerRunsHandler = new ThreadPoolExecutor.CallerRunsPolicy();
	public final static boolean replaceCachedWithDefault = Settings.REPLACE_CACHED_POOL_WITH_DEFAULT_POOL.getValue();
	
	
	public static ExecutorService newDefaultPool()
	{
		return newNamedDefaultPool("DEFAULT");
	}
	
	public static ExecutorService newNamedDefaultPool(String name)
	{
		return createPool
		(
			defaultCoreThreads
			, defaultMaxThreads
			, defaultThreadTimeoutSec
			, new ArrayBlockingQueue<Runnable>(defaultQueueSize)
			, name
			, callerRunsHandler
		);
	}
	
	public static ExecutorService newSizedPool(int coreThreads, int maxThreads, String name)
	{
		return createPool
		(
			coreThreads
			, maxThreads
			, defaultThreadTimeoutSec
			, new ArrayBlockingQueue<Runnable>(defaultQueueSize)
			, name
			, callerRunsHandler
		);
	}

	public static ExecutorService createPool
	(
		int coreThreads
		, int maxThreads
		, int threadTimeoutSec
		, BlockingQueue<Runnable> workQueue
		, String name
		, RejectedExecutionHandler handler
	)
	{
		// Threads beyond the core count start only once the queue is full. For example, with core
		// 4, max 8 and queue 100, tasks 5 to 104 wait in the queue, tasks 105 to 108 start new
		// threads, and later tasks run on the caller.
		ThreadPoolExecutor ex = new ThreadPoolExecutor
		(
			coreThreads
			, maxThreads
			, threadTimeoutSec
			, TimeUnit.SECONDS
			, workQueue
			, new NamingThreadFactory(name)
		);
		// This throws IllegalArgumentException when threadTimeoutSec is zero, since core threads
		// that time out need a positive keep-alive.
		ex.allowCoreThreadTimeOut(true);
		ex.setRejectedExecutionHandler(handler);
		return ex;
	}
	
	public static ExecutorService newCachedPool(String name)
	{
		// With the setting on, the pool has a bounded size and queue instead of growing a thread
		// for every waiting task.
		if (replaceCachedWithDefault)
			return newNamedDefaultPool(name);
		return Executors.newCachedThreadPool(new NamingThreadFactory(name));
	}

	/**
	 * An unbounded pool of named threads, as the netty boss and worker pools and the agents need.
	 */
	public static ExecutorService createExecutor(String name)
	{
		return newCachedPool(name);
	}

	public static ExecutorService create(String name)
	{
		return newCachedPool(name);
	}

	public static ExecutorService newExecutor(String name)
	{
		return newCachedPool(name);
	}

	/**
	 * A pool of coreThreads to maxThreads named threads.
	 */
	public static ExecutorService createExecutor(int coreThreads, int maxThreads, String name)
	{
		return newSizedPool(coreThreads, maxThreads, name);
	}

	public static ExecutorService newExecutor(int coreThreads, int maxThreads, String name)
	{
		return newSizedPool(coreThreads, maxThreads, name);
	}

	public static ExecutorService createThreadPool(int coreThreads, int maxThreads, String name)
	{
		return newSizedPool(coreThreads, maxThreads, name);
	}
}
