/*
 * Wraps the JDK default thread factory and prefixes each thread's name; for example,
 * "pool-1-thread-1" becomes "DEFAULT-pool-1-thread-1".
 */
package com.norvanix.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
* 
* Adds a prefix to newly created threads' names
* 
*/
public class NamingThreadFactory implements ThreadFactory
{
	private final String prefix;
	private final ThreadFactory factory;
	
	public NamingThreadFactory(String pfx)
	{
		prefix = pfx;
		// The default factory makes non-daemon threads with normal priority.
		factory = Executors.defaultThreadFactory();
	}
	
	@Override
	public Thread newThread(Runnable r)
	{
		Thread thread = factory.newThread(r);
		thread.setName(prefix+"-"+thread.getName());
		return thread;
	}

}
