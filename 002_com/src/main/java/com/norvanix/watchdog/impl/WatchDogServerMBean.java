/*
 * Its name follows the standard MBean pattern, making WatchDogServer's two methods JMX operations.
 */
package com.norvanix.watchdog.impl;

public interface WatchDogServerMBean {
	public WatchDogReport test(String description) throws Exception;
	public boolean handleFailure(String description) throws Exception;
}
