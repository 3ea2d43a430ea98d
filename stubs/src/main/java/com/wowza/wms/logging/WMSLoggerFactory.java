// Plain stand-in for the host streaming server's API (com.wowza.*, a host program, not served by a
// registry): hands out one logger per class; a null class gets the server's own logger.
package com.wowza.wms.logging;

import java.util.concurrent.ConcurrentHashMap;

public class WMSLoggerFactory {

	private static final String SERVER_LOGGER = "server";

	private static final ConcurrentHashMap<String, WMSLogger> loggers = new ConcurrentHashMap<String, WMSLogger>();

	public static WMSLogger getLogger(Class<?> forClass) {
		String name = forClass != null ? forClass.getName() : SERVER_LOGGER;
		return loggers.computeIfAbsent(name, WMSLogger::new);
	}
}
