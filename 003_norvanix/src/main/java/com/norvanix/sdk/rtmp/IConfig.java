package com.norvanix.sdk.rtmp;

import java.util.Properties;

/**
 * The plug-in configuration (norvanix.properties under the host's conf folder) as its readers use
 * it.
 */
public interface IConfig {

    /**
     * ReloadConfigTimerTask calls this on every tick and logs what it throws.
     */
    void reloadConfig();

    Properties getProperties();

    String getProperty(String propName);

    Integer getIntProperty(String propName, Integer defaultValue);

    void setProperty(String propName, String propValue);

    String getVersion();

    String getVersionPath();

    boolean propertyUseAlawUlawSpeexSwitch();

    String propertyForceProfileLevel();
}
