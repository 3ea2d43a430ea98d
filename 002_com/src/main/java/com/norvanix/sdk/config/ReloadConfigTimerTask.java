/*
 * Timer task that polls conf/log4j.properties and, when its modification time differs from the
 * last one seen, resets log4j and reconfigures it from that file. The baseline time is taken at
 * construction, so only changes made after that trigger a reload.
 */
package com.norvanix.sdk.config;

import java.io.File;
import java.util.TimerTask;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReloadConfigTimerTask extends TimerTask {

    private static Logger log = LoggerFactory.getLogger("_com.norvanix.sdk.client.ReloadConfigTimerTask");

    private long log4jPropertiesFileLastModified = 0;
    private File log4jProperties;

    public ReloadConfigTimerTask() {
        this.log4jProperties = new File(Config.getFullPath("conf/log4j.properties"));
        this.log4jPropertiesFileLastModified = log4jProperties.lastModified();
    }

    @Override
    public void run() {
        try {
            // Any difference triggers a reload, including the file disappearing, since
            // lastModified then returns 0.
            if (log4jProperties.lastModified() != log4jPropertiesFileLastModified) {
                log.info("log4j.properties has been modified. Reconfiguring...");
                LogManager.resetConfiguration();
                PropertyConfigurator.configure(Config.getFullPath("conf/log4j.properties"));
                // The stored time is updated only after configuring succeeds, so if configuring
                // throws, the next run tries again.
                log4jPropertiesFileLastModified = log4jProperties.lastModified();
            }
        } catch (Exception e) {
            log.error("Error during reload configs", e);
        }
    }
}
