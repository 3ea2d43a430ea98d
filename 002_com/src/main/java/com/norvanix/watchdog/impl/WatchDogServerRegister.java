/*
 * Registers WatchDogServer with the platform MBean server and then loads conf/watchdog.properties
 * into a static Properties object that the tests read through the getters.
 */
package com.norvanix.watchdog.impl;

import com.norvanix.sdk.config.Config;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchDogServerRegister {

	private static Logger log = LoggerFactory
			.getLogger(WatchDogServerRegister.class);
	static Properties props = new Properties();

	public static String getProperty(String name) {
		return props.getProperty(name);
	}
	
	public static String getProperty(String name, String defaultValue) {
		// Missing and empty values both fall back to the default.
		return (Strings.isNullOrEmpty(props.getProperty(name))) ? defaultValue : props.getProperty(name);
	}
	
	public static int getIntProperty(String name, int defaultValue) {
		try {
			// A missing key makes parseInt(null) throw, so it gets the default like an unparsable
			// value.
			return Integer.parseInt(props.getProperty(name));
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public static void register() throws Exception {
		log.info("Starting WatchDogServer ...");
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.norvanix.jmx:type="
				+ WatchDogServer.class.getSimpleName());
		mbs.registerMBean(new WatchDogServer(), name);
		// Properties load only after registration succeeds, so a check invoked in between sees
		// none; a second register call fails because the name is already registered.
		props.load(new FileInputStream(Config.getFullPath("conf/watchdog.properties")));
		log.info("WatchDogServer is successfully started with name: " + name);
	}
}
