/*
 * Copies the ICE address and interface exclusion keys from loaded properties into JVM system
 * properties under the org.ice4j harvest names, converting commas to semicolons. It only warns
 * when the deprecated MAC key is set.
 */
package com.norvanix.sdk.setting;

import com.google.common.base.Strings;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingPropertiesMapper {

    public static final String ICE_EXCLUDE_IPS = "exclude_ips_from_candidates_gathering";
    @Deprecated
    public static final String ICE_EXCLUDE_MACS = "exclude_mac_from_candidates_gathering";
    public static final String ICE_EXCLUDE_INTERFACES = "exclude_interface_from_candidates_gathering";
    private static Logger log = LoggerFactory.getLogger(SettingPropertiesMapper.class.getName());

    public static void map(Properties properties) {
        // Missing or empty keys leave the system property as it was, so a value set by an earlier
        // call survives.
        if (!Strings.isNullOrEmpty(properties.getProperty(ICE_EXCLUDE_IPS))) {
            String value = properties.getProperty(ICE_EXCLUDE_IPS);
            if (value.contains(",")) {
                log.warn(ICE_EXCLUDE_IPS + " valid delimiter is ;");
                value=value.replaceAll(",",";");
            }
            log.info(ICE_EXCLUDE_IPS + "=" + value);
            System.setProperty("org.ice4j.ice.harvest.BLOCKED_ADDRESSES", value);
        }
        // The MAC key is never applied; only a warning is logged.
        if (!Strings.isNullOrEmpty(properties.getProperty(ICE_EXCLUDE_MACS))) {
            log.warn(ICE_EXCLUDE_MACS + " is deprecated, use " + ICE_EXCLUDE_INTERFACES);
        }
        if (!Strings.isNullOrEmpty(properties.getProperty(ICE_EXCLUDE_INTERFACES))) {
            String value = properties.getProperty(ICE_EXCLUDE_INTERFACES);
            if (value.contains(",")) {
                log.warn(ICE_EXCLUDE_INTERFACES + " valid delimiter is ;");
                value=value.replaceAll(",",";");
            }
            log.info(ICE_EXCLUDE_INTERFACES + "=" + value);
            System.setProperty("org.ice4j.ice.harvest.BLOCKED_INTERFACES", value);
        }
    }

}
