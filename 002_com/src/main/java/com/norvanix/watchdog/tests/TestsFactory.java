/*
 * Maps each WDEvent to a new test instance; CoreProcessDown or null throws "Unknown test type".
 */
package com.norvanix.watchdog.tests;

import com.norvanix.watchdog.impl.WDEvent;

public class TestsFactory {	

	public static IWatchDogTest getTest(WDEvent e) throws Exception {
		IWatchDogTest wct = null;
		
		if (WDEvent.SIPRegDoesNotWork.equals(e)) {
			wct = new SIPRegDoesNotWorkTest();
		} else if (WDEvent.EventScannerDown.equals(e)) {
			wct = new EventScannerDownTest();
		} else {
			throw new Exception("Unknown test type: " + e);
		}
		return wct;

	}
}
