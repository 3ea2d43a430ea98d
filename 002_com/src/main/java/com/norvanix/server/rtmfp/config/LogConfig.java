package com.norvanix.server.rtmfp.config;

import com.norvanix.sdk.config.Config;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

/**
 * Sets up logging once for the RTMFP tools and replays: conf/log4j.properties when there is one,
 * else console logging.
 */
public final class LogConfig {

    private static LogConfig instance;

    /**
     * Configuring log4j is a side effect of construction, so it runs only once, through
     * getInstance.
     */
    private LogConfig() {
        File file = new File(Config.getFullPath("log4j.properties"));
        if (file.isFile()) {
            PropertyConfigurator.configure(file.getPath());
        } else {
            BasicConfigurator.configure();
        }
    }

    /**
     * Synchronized so that two first callers can't configure logging twice.
     */
    public static synchronized LogConfig getInstance() {
        if (instance == null) {
            instance = new LogConfig();
        }
        return instance;
    }
}
