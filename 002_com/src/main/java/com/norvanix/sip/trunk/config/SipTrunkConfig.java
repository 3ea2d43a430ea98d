/*
 * Loads the SIP trunk settings once, during class initialization, and shares them as a single
 * instance. SnakeYAML parses conf/sip_trunk.yml into plain maps and lists, and Jackson converts
 * that tree into a ConfigRoot. validate then gives the built-in SDP to every entry that has none.
 * When the file is absent, the instance holds an empty trunk map. Any error while reading,
 * converting or validating makes class initialization fail.
 */
package com.norvanix.sip.trunk.config;

import com.norvanix.sdk.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class SipTrunkConfig {
    /**
     * Declared before config because static fields are initialized in textual order, so the logger
     * is already set when loadConfig runs.
     */
    private static final Logger log = LoggerFactory.getLogger(SipTrunkConfig.class);
    private static final SipTrunkConfig config = loadConfig();

    /**
     * This is a constant expression, so it is set before config's initializer runs even though it
     * is declared later. It is an SDP body with one video and one audio media line, both
     * receive-only, and validate uses it for entries with a missing or empty sdp.
     */
    public static final String defaultSDP = "v=0\r\n" +
            "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n" +
            "c=IN IP4 0.0.0.0\r\n" +
            "t=0 0\r\n" +
            "a=sdplang:en\r\n" +
            "m=video 0 RTP/AVP 96\r\n" +
            "a=rtpmap:96 H264/90000\r\n" +
            "a=fmtp:96 profile-level-id=42e01f;packetization-mode=1\r\n" +
            "a=recvonly\r\n" +
            "m=audio 0 RTP/AVP 108\r\n" +
            "a=rtpmap:108 mpeg4-generic/48000/1\r\n" +
            "a=recvonly\r\n";
    private final ConfigRoot configRoot;

    private SipTrunkConfig(ConfigRoot configRoot) {
        this.configRoot = configRoot;
    }

    public static SipTrunkConfig getInstance() {
        return config;
    }

    private static SipTrunkConfig loadConfig() {
        File f = new File(Config.getFullPath("conf/sip_trunk.yml"));
        if (f.exists()) {
            InputStream is = null;
            try {
                is = new FileInputStream(f);
                Object obj = new Yaml().load(is);
                ObjectMapper mapper = new ObjectMapper();
                mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // With annotations off and unknown keys skipped, YAML keys bind by bean property
                // name to ConfigRoot and SipTrunkConfigEntry, and extra keys are dropped.
                mapper.configure(DeserializationConfig.Feature.USE_ANNOTATIONS, false);
                ConfigRoot cfg = mapper.convertValue(obj, ConfigRoot.class);
                validate(cfg);
                return new SipTrunkConfig(cfg);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        log.error("Can't close input " + f.getName(), e);
                    }
                }
            }
        } else {
            log.info("No sip trunk config, load default");
        }

        return new SipTrunkConfig(new ConfigRoot());
    }

    /**
     * Changes the converted entries in place: a null or empty sdp becomes defaultSDP, and every
     * other field stays as read.
     */
    private static void validate(ConfigRoot cfg) {
        for (SipTrunkConfigEntry entry : cfg.getTrunks().values()) {
            if (entry.getSdp() == null || entry.getSdp().equals("")) {
                entry.setSdp(defaultSDP);
            }
        }
    }

    /**
     * Returns the map's live entry set, so changes made through it reach the shared configuration;
     * the keys are the ones written under trunks in the YAML.
     */
    public Set<Map.Entry<String, SipTrunkConfigEntry>> getConfiguration() {
        return configRoot.getTrunks().entrySet();
    }
}
