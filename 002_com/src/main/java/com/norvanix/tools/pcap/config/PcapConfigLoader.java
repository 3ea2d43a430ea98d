/*
 * Loads the pcap tool settings by reading a properties file into a fresh PcapConfig, parsing
 * numbers and flags from text; absent keys fall back to the config's initial values or to 0 and
 * false.
 */
package com.norvanix.tools.pcap.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a PcapConfig from a properties file: uri, fileName, port, audioChannelId,
 * videoChannelId, audioConfig, videoConfig, controlCode, withBegin, verbose, debug. Keys left out
 * keep their defaults.
 */
public final class PcapConfigLoader {

    private PcapConfigLoader() {
    }

    public static PcapConfig load(String path) throws IOException {
        Properties properties = new Properties();
        // Try-with-resources closes the stream even when loading fails; a missing file surfaces as
        // the IOException.
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        PcapConfig config = new PcapConfig();
        // uri and fileName have no default, so a missing key leaves them null.
        config.setUri(properties.getProperty("uri"));
        config.setFileName(properties.getProperty("fileName"));
        // A non-numeric value throws NumberFormatException; the default comes from the config
        // itself, so an absent port gives 1935.
        config.setPort(Integer.parseInt(properties.getProperty("port", String.valueOf(config.getPort()))));
        config.setAudioChannelId(Integer.parseInt(properties.getProperty("audioChannelId", "0")));
        config.setVideoChannelId(Integer.parseInt(properties.getProperty("videoChannelId", "0")));
        config.setAudioConfig(properties.getProperty("audioConfig", config.getAudioConfig()));
        config.setVideoConfig(properties.getProperty("videoConfig", config.getVideoConfig()));
        config.setControlCode(Integer.parseInt(properties.getProperty("controlCode", "0")));
        // Any value other than true, in any case, parses as false, so withBegin=yes turns the
        // default true off.
        config.setWithBegin(Boolean.parseBoolean(properties.getProperty("withBegin", String.valueOf(config.isWithBegin()))));
        config.setVerbose(Integer.parseInt(properties.getProperty("verbose", String.valueOf(config.getVerbose()))));
        config.setDebug(Boolean.parseBoolean(properties.getProperty("debug", "false")));
        return config;
    }
}
