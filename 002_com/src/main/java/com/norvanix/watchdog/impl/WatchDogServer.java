/*
 * Exposes the watchdog checks over JMX: each operation turns its description into a WDEvent, gets
 * a fresh test from TestsFactory and returns that test's result.
 */
package com.norvanix.watchdog.impl;

import com.norvanix.watchdog.tests.IWatchDogTest;
import com.norvanix.watchdog.tests.TestsFactory;

public class WatchDogServer implements WatchDogServerMBean {
	
	@Override
	public WatchDogReport test(String description) throws Exception {	
		
		// valueOf needs the exact constant name; any other string throws IllegalArgumentException
		// to the JMX caller.
		IWatchDogTest wct = TestsFactory.getTest(WDEvent.valueOf(description));
				
		WatchDogReport report = wct.execute();
		
		return report;
	}	
	
	@Override
	public boolean handleFailure(String description) throws Exception {
		
		IWatchDogTest wct = TestsFactory.getTest(WDEvent.valueOf(description));
		
		boolean result = wct.handleFailure();
		
		return result;
	}
}
