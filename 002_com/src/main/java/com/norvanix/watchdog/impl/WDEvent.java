/*
 * Names the watchdog checks; WatchDogServer looks them up by exact constant name.
 */
package com.norvanix.watchdog.impl;

public enum WDEvent {

	CoreProcessDown,
	EventScannerDown,
	SIPRegDoesNotWork

}
