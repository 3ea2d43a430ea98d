/*
 * Lazily created singleton whose private constructor does all the setup on the first getInstance
 * call that completes: it routes java.util.logging through SLF4J, configures log4j from
 * conf/log4j.properties, fills the shared static tokenKeys from conf/token_keys.properties, and
 * starts a timer that runs ReloadConfigTimerTask every RELOAD_PERIOD_MS. If the constructor
 * throws, instance stays null and the next call tries again.
 */
package com.norvanix.server;

import com.norvanix.sdk.config.ReloadConfigTimerTask;
import com.norvanix.server.commons.util.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Цель этого класса - автоматически подгрузить все нужные настройки
 * 
 *
 */
public class ConfigLoader {

    public final static String WEBSOCKET_TYPE = "websocket";
    public final static String RTMP_TYPE = "rtmp";
    public final static String RTMFP_TYPE = "rtmfp";

	private static Logger logger = LoggerFactory.getLogger("Config");
	private final static String LOG4J_CONFIG_PATH = "conf/log4j.properties";
	
	/**
	 * Ключи токенов
	 */
	public static Properties tokenKeys;

	// Singleton. 
	private static ConfigLoader instance;

	/**
	 * Synchronized so two threads calling at once cannot both see null and run the constructor
	 * twice, which would install the bridge and start a second reload timer.
	 */
	public synchronized static ConfigLoader getInstance() { 
		if (instance == null) {
			instance = new ConfigLoader();
		}
		return instance;
	}

	private ConfigLoader() {

		LogManager.getLogManager().reset();
		// Existing root handlers are removed before the bridge is installed, so java.util.logging
		// records reach SLF4J once instead of also going to the old console handler.
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();

		java.util.logging.Logger global = java.util.logging.Logger.getLogger("global");
		global.setLevel(Level.FINEST);
		
        // load log4j logger configuration
        try{
            Properties log4jproperties = new Properties();
            String filePath = Utils.getFullPath(LOG4J_CONFIG_PATH);
            // A missing or unreadable file only prints a stack trace; log4j keeps whatever
            // configuration it had and construction continues.
            log4jproperties.load(new FileInputStream(filePath));
            PropertyConfigurator.configure(log4jproperties);
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		// Читаем ключи токенов из файла
		
		String token_keys_file = Utils.getFullPath("conf/token_keys.properties");
        try {
        	// tokenKeys is assigned before loading, so after a read failure it is still a non-null
        	// Properties, empty or partly filled.
        	tokenKeys = new Properties();
        	tokenKeys.load(new FileInputStream(token_keys_file));
        } catch (Exception ex) {
        	logger.error("Can not read token keys from file " + token_keys_file, ex);        	
        }
        
        // Перечитываем конфиги
        ReloadConfigTimerTask reloader = new ReloadConfigTimerTask(); 
        Timer reloadTimer = new Timer("Norvanix-ReloadConfig-Timer"); 
        // First run after 1000 ms, then every 1000 ms; the named Timer thread is not a daemon, so
        // it keeps the JVM alive.
        reloadTimer.schedule(reloader, RELOAD_PERIOD_MS, RELOAD_PERIOD_MS);

	}

	public final static int RELOAD_PERIOD_MS = 1000;

}
