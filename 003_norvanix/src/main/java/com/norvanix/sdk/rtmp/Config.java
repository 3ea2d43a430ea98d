/*
 * Process-wide configuration singleton. Static blocks pick the shared-library extension and read
 * WOWZA_HOME from a system property. The private constructor then loads norvanix.properties,
 * validates it, reads the version files, sets the VIDEO_ENABLED and WORK_AROUND statics, and
 * starts a timer that repeats every minute. Static initializers run in textual order. As a result,
 * the two flags get their false defaults before the singleton is built, and Logger.init runs only
 * after the constructor finishes.
 */
package com.norvanix.sdk.rtmp;

import com.norvanix.sdk.media.Timing;
import com.norvanix.sdk.softphone.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Properties;
import java.util.Timer;

public class Config implements IConfig {

	/**
	 * Filled in the second static block from the com.wowza.wms.AppHome system property, and used
	 * as the root for every file path in this class.
	 */
	public static String WOWZA_HOME;

	@Deprecated
	public static String BUILD = "201101111940";

	public static final String OS_ARCH_X8664 = "x8664";
	public static final String OS_ARCH_X86 = "X86";

	/**
	 * Runtime parameter represents target processor
	 */
	public static String osArch = null;

	@Deprecated
	public static Timing timing;

	/**
	 * 60000 ms; the reload task first runs one minute after construction and then every minute.
	 */
	public static final int RELOAD_CONFIG_INTERVAL = 1*60*1000;
	private static String extension = null;

	static {
		try {
			// Any os.name containing "win" in any case selects ".dll"; every other name selects
			// ".so".
			if(System.getProperty("os.name").toLowerCase().matches(".*win.*")) {
				extension = ".dll";
			} else {
				extension = ".so";
			}
		} catch (Throwable e) {
			Logger.logger.error(e);
		}
	}

	static { 
		WOWZA_HOME = System.getProperty("com.wowza.wms.AppHome");
	}


	/**
	 * Set from the video_enabled property.
	 */
	public static boolean VIDEO_ENABLED = false;

	/**
	 * Set from the work_around property.
	 */
	public static boolean WORK_AROUND = false;

	@Deprecated
	public static final boolean DEMO = false;


	/**
	 * Singleton instance of Config
	 */
	private static Config config = new Config();

	static {
		Logger.init();
	}

	private Properties props;

	private String version = "";
	private String versionPath = "";

	/**
	 * Return platform architect.
	 */
	public static String getOsArch() {
		// Detecting OS architect
		if(osArch == null) {
			osArch = System.getProperty("os.arch");
			Logger.logger.info(4,"ResamplersFactory.getResampler() detecting os architect: "+osArch);
			if(osArch.matches(".*64.*")) {
				osArch=OS_ARCH_X8664;
			}else if(osArch.matches(".*86.*")) {
				osArch=OS_ARCH_X86;
			}else{
				Logger.logger.error("ResamplersFactory.getResampler() UNKNOWN OS ARCHITECT: "+osArch);
			}
		}
		return osArch;
	}

	/**
	 * Returns shared library extension.
	 */
	public static String getExtension() {
		return extension;
	}

	/**
	 * Loads configuration from configuration file
	 */
	private Config() {

		String hm = WOWZA_HOME;

		props = new Properties();
		reloadConfig();

		// Validation errors are only logged, in a numbered list such as "*** 1. ..." and "*** 2.
		// ..."; construction continues with the loaded properties.
		List<String> errorMessages = new ConfigValidator(props).validateProperties();

		if(!errorMessages.isEmpty()) {
			StringBuffer message = new StringBuffer();
			message.append("\n");
			message.append("*************************\n");
			message.append("NORVANIX PANIC!\n");
			int i = 0;
			for(String error : errorMessages) {
				i++;
				message.append("*** "+i+". "+error+"\n"); 
			}
			message.append("*** Config norvanix.properties is invalid.\n"); 
			message.append("*** Please fix errors and restart the server.\n");
			message.append("*************************\n");
			Logger.logger.error(message.toString());
		} else {
			Logger.logger.info("Norvanix config validated success");
		}

		try {
			FileInputStream istream = new FileInputStream(WOWZA_HOME+"/conf/norvanix.version");
			int len = 0;
			byte buf[] = new byte[255];

			// Appends chunks of up to 255 bytes until read returns -1, decoding each chunk with
			// the platform default charset.
			while((len = istream.read(buf)) > 0) {
				version += new String(buf,0,len);
			}
		} catch (Exception ex) {
			Logger.logger.error("Error read version of norvanix",ex);
		}

		try {
			FileInputStream istream = new FileInputStream(WOWZA_HOME+"/conf/norvanix_patch.version");
			int len = 0;
			byte buf[] = new byte[255];

			while((len = istream.read(buf)) > 0) {
				versionPath += new String(buf,0,len);
			}
			Logger.logger.info("Installed PATCH with version: "+versionPath);
		} catch (FileNotFoundException ex) {
			Logger.logger.info("Patches NOT installed");
		} catch (Exception ex) {
			Logger.logger.error("Error read version of norvanix",ex);
		}


		String s_video_enabled = props.getProperty("video_enabled");
		try{
			// parseBoolean never throws; it gives true only for "true" in any case, so a missing
			// property leaves the flag false.
			VIDEO_ENABLED = Boolean.parseBoolean(s_video_enabled);
			Logger.logger.info("Config VIDEO_ENABLED: "+Config.VIDEO_ENABLED);
		}catch (Exception e) { }

		String s_work_around = props.getProperty("work_around");
		try{
			WORK_AROUND = Boolean.parseBoolean(s_work_around);
		}catch (Exception e) { }

		ReloadConfigTimerTask task = new ReloadConfigTimerTask(this);
		Timer timer = new Timer("ReloadConfigTimer");
		// The timer is scheduled from inside the constructor, so it is tied to the single instance
		// built in the static field.
		timer.schedule(task, RELOAD_CONFIG_INTERVAL, RELOAD_CONFIG_INTERVAL);
	}

	public void reloadConfig() {
		try (FileInputStream istream = new FileInputStream(WOWZA_HOME+"/conf/norvanix.properties")) {
			// Properties.load adds and overwrites keys without clearing the old ones, so a key
			// removed from the file keeps its last loaded value across reloads.
			props.load(istream);
		}catch (Exception ex) {
			Logger.logger.error("Error norvanix init",ex);
		}
	}

	public Properties getProperties() {
		return props;
	}

	public static synchronized Config getInstance() {
		return config;
	}

	/**
	 * Returns value of property of norvanix.properties file
	 * @param propName property name
	 * @return property value
	 */

	public String getProperty(String propName) {
		return props.getProperty(propName);
	}

	public Integer getIntProperty(String propName, Integer defaultValue) {
		try{
			String value = props.getProperty(propName);
			// A missing key passes null to parseInt, which throws; both that case and non-numeric
			// text log an error and return defaultValue.
			return Integer.parseInt(value);
		}catch (Throwable t) {
			Logger.logger.error("Config property with name '"+propName+"' is not a Integer");
			return defaultValue;
		}
	}

	public void setProperty(String propName, String propValue) {
		props.setProperty(propName, propValue);
	}

	public String getVersion() {
		return version;
	}

	public String getVersionPath() {
		return versionPath;
	}

	public boolean propertyUseAlawUlawSpeexSwitch() {
		try {
			// A missing property parses to false.
			return Boolean.parseBoolean(getProperty("use_alaw_ulaw_speex_switch"));
		} catch (Exception e) {
			return true;
		}
	}

	public String propertyForceProfileLevel() {
		return getProperty("force_profile_level");
	}

}
