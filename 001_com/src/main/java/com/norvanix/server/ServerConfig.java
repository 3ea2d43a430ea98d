/*
 * Sets up logging and loads token keys once, when the singleton is first requested. The
 * constructor clears the java.util.logging handlers, routes that framework through SLF4J, then
 * configures log4j from conf/log4j.properties. Next it loads conf/token_keys.properties into the
 * public static tokenKeys. Last, it starts a named timer that runs the config reload task every
 * RELOAD_PERIOD_MS, with the first run after the same delay.
 */
package com.norvanix.server;

import com.norvanix.sdk.config.ReloadConfigTimerTask;
import com.norvanix.server.commons.util.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Class reads server configuration from different sources
 */
public class ServerConfig {

    public static final String WEBSOCKET = "websocket";
    public static final String RTMP = "rtmp";
    public static final String RTMFP = "rtmfp";
    private static Logger log = LoggerFactory.getLogger("Config");

    private static final String log4jPropertiesPath = "conf/log4j.properties";

    public static Properties tokenKeys;

    private static ServerConfig instance;

    public static final int RELOAD_PERIOD_MS = 1000;

    public static synchronized ServerConfig getInstance() {
        if (null == instance) {
            instance  = new ServerConfig();
        }
        return instance;
    }

    private ServerConfig() {

        LogManager.getLogManager().reset();
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
        // After the bridge is installed, the global JUL logger is set to FINEST so its records
        // reach SLF4J, where log4j's levels then filter them.
        java.util.logging.Logger.getLogger("global").setLevel(Level.FINEST);

        try (InputStream log4jInputStream = new FileInputStream(Utils.getFullPath(log4jPropertiesPath))) {
            Properties props = new Properties();
            props.load(log4jInputStream);
            PropertyConfigurator.configure(props);
        } catch (IOException e) {
            // A missing or unreadable log4j file only prints a stack trace, and construction
            // continues.
            e.printStackTrace();
        }

        final String tokenKeysPropertiesPath = Utils.getFullPath("conf/token_keys.properties");

        try (InputStream tokenKeysIS = new FileInputStream(tokenKeysPropertiesPath)){
            // If the file cannot be opened, tokenKeys keeps its previous value, which is null on
            // the first run. If loading fails partway, it holds whatever keys were read before the
            // error.
            tokenKeys = new Properties();
            tokenKeys.load(tokenKeysIS);
        } catch (Exception e) {
            log.error("Can not read token keys from file " + tokenKeysPropertiesPath, e);
        }

        ReloadConfigTimerTask reloadConfigTimerTask =
                new ReloadConfigTimerTask();

        // Timer(String) starts a non-daemon thread, so the reload task keeps running for the life
        // of the process.
        new Timer("Norvanix-ReloadConfig-Timer").schedule(reloadConfigTimerTask, RELOAD_PERIOD_MS, RELOAD_PERIOD_MS);
    }

}
