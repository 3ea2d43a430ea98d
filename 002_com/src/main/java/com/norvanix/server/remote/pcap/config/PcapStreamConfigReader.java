/*
 * Loads a PcapStreamConfig from a YAML file and checks it before returning it. readConfig parses
 * the file with SnakeYAML into a generic tree, converts that tree into the bean with Jackson, then
 * calls validate. Every failure reaches the caller as PcapStreamConfigException: validation errors
 * pass through unchanged, and anything else thrown is wrapped with its message and cause.
 */
package com.norvanix.server.remote.pcap.config;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class PcapStreamConfigReader {
    private static final Logger log = LoggerFactory.getLogger(PcapStreamConfigReader.class);

    public static PcapStreamConfig readConfig(String fileName) throws PcapStreamConfigException {
        File configFile = new File(fileName);
        // A missing path is rejected up front with its own message, before any stream is opened.
        if (configFile.exists()) {
            InputStream input = null;
            try {
                input = new FileInputStream(configFile);
                Yaml yaml = new Yaml();
                Object config = yaml.load(input);
                ObjectMapper mapper = new ObjectMapper();
                mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
                // Unknown YAML keys are skipped instead of failing the conversion, so extra
                // entries in the file are tolerated and simply ignored.
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                mapper.configure(DeserializationConfig.Feature.USE_ANNOTATIONS, false);
                // convertValue maps the loaded YAML tree onto the bean's setters; a key left out
                // keeps the field default, for example -1 for a port.
                PcapStreamConfig pcapStreamConfig = mapper.convertValue(config, PcapStreamConfig.class);
                validate(pcapStreamConfig);
                return pcapStreamConfig;
            } catch (PcapStreamConfigException e) {
                throw e;
            } catch (Throwable e) {
                throw new PcapStreamConfigException(e.getMessage(), e);
            } finally {
                // A failed close is only logged, so it never replaces the returned config or an
                // exception that is already propagating.
                if (input != null) try {
                    input.close();
                } catch (IOException e) {
                    log.error("Can't close input " + configFile.getName(), e);
                }
            }
        } else {
            throw new PcapStreamConfigException("Config file does not exist");
        }
    }

    private static void validate(PcapStreamConfig pcapStreamConfig) throws PcapStreamConfigException {
        // Checks run in order and stop at the first failure. At least one port must differ from
        // -1, the SDP must be non-empty, and the file name must be non-empty and point to an
        // existing file.
        if (pcapStreamConfig.getAudioPort() == -1 && pcapStreamConfig.getVideoPort() == -1) {
            throw new PcapStreamConfigException("Port is missing from configuration");
        } else if (pcapStreamConfig.getSdp() == null || "".equals(pcapStreamConfig.getSdp())) {
            throw new PcapStreamConfigException("SDP is missing from configuration");
        } else if (pcapStreamConfig.getPcapFileName() == null || "".equals(pcapStreamConfig.getPcapFileName())) {
            throw new PcapStreamConfigException("PCAP file name is missing from configuration");
        } else {
            // The capture is looked up under the media directory; for example the name
            // capture.pcap becomes MEDIA_DIR + "/capture.pcap" before Config.getFullPath resolves
            // it.
            String pcapPath = Config.getFullPath(Settings.MEDIA_DIR.getValue() + "/" + pcapStreamConfig.getPcapFileName());
            File file = new File(pcapPath);
            if (!file.exists()) {
                throw new PcapStreamConfigException("Pcap file does not exist " + pcapPath);
            }
        }

    }
}
