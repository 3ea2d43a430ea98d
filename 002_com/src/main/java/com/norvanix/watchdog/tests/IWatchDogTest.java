/*
 * Defines the two operations WatchDogServer calls on each check: execute and handleFailure.
 */
package com.norvanix.watchdog.tests;

import com.norvanix.watchdog.impl.WatchDogReport;

public interface IWatchDogTest {
	
	public WatchDogReport execute();
	public boolean handleFailure();
}
