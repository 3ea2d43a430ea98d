/*
 * Command-line entry point for offline mixing. main either prints an input file's track info or
 * runs a mix, and exits with status 1 on any exception. The mix path loads the server config and
 * settings and runs the license check. It then reads an optional YAML mixer config into a
 * MixerAgentFilter, falling back to defaults when the file cannot be read, and forces H264 video
 * before handing the filter and input path to Mp4MultipleStreamer. runMixer starts a streamer with
 * a default filter and the false flag, without these setup steps.
 */
package com.norvanix.tools.offlinemixer;

import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.ServerConfig;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.MixerAgentFilter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Objects;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs mixing process in offline mode
 * Input files are specified via arguments
 * Usage:
 * 1) input file, optionally followed by a mixer config file to use in mixing
 * 2) input file followed by --show-tracks-info to show tracks info of the input file
 */
public class OfflineMP4Mixer {
    private static final Logger log = LoggerFactory.getLogger("OfflineMP4Mixer");

    public static void main(String[] args) {
        try {
            // Track-info mode needs exactly two arguments with the flag second; any other shape,
            // such as one argument or a config path second, goes to mix.
            if (args.length == 2 && Objects.equals(args[1], "--show-tracks-info")) {
                showTracksInfo(args);
            } else {
                mix(args);
            }
        } catch (Exception e) {
            log.error("Failed to start Mp4MultipleStreamer", e);
            System.exit(1);
        }
    }

    public static void runMixer(String arg) {
        try {
            Thread.currentThread().setName("OfflineMP4Mixer");
            Mp4MultipleStreamer mixer = new Mp4MultipleStreamer(new MixerAgentFilter(), arg, false);
            mixer.start();
        } catch (Exception e) {
            log.error("Failed to start Mp4MultipleStreamer", e);
            // On failure the thread's interrupt flag is set and the process is not exited, unlike
            // main.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The YAML is loaded as generic objects and converted through Jackson, so unknown keys are
     * ignored and annotations on MixerAgentFilter are not applied.
     */
    private static MixerAgentFilter readMixerConfig(String configPath) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(configPath);
        Yaml yaml = new Yaml();
        Object cfg = yaml.load(fis);
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(DeserializationConfig.Feature.USE_ANNOTATIONS, false);
        return objectMapper.convertValue(cfg, MixerAgentFilter.class);
    }

    private static void mix(String[] args) throws Exception {
        Thread.currentThread().setName("OfflineMP4Mixer");
        ServerConfig.getInstance();
        SettingsLoader.init();
        Server.licenseManager.check();
        // With a single argument config stays empty, so opening it throws FileNotFoundException
        // and the warning path below loads defaults, the same as for an unreadable or malformed
        // file.
        String config = "";
        String output = "";
        // Zero or more than two arguments are rejected before any input is touched.
        if (args.length < 1 || args.length > 2) {
            throw new Exception("Bad args number! Expected 1 or 2 arguments, received " + args.length);
        }
        String input = args[0];
        if (args.length != 1) {
            config = args[1];
        }
        MixerAgentFilter conf;
        try {
            conf = readMixerConfig(config);
        } catch (Exception e) {
            log.warn("Error in reading mixerConfig, load defaults", e);
            conf = new MixerAgentFilter();
        }
        // getVideoOutputCodec must not be null here, or equals throws; any codec other than H264
        // is replaced, because this path always encodes H264.
        if (!conf.getVideoOutputCodec().equals("H264")) {
            log.warn("Video output codec for mixer set to: " + conf.getVideoOutputCodec() + " but the output will be encoded with H264");
            conf.setVideoOutputCodec("H264");
        }
        Mp4MultipleStreamer mixer = new Mp4MultipleStreamer(conf, input, true);
        mixer.start();
    }

    private static void showTracksInfo(String[] args) throws Exception {
        Thread.currentThread().setName("OfflineMP4Mixer");
        ServerConfig.getInstance();
        Server.licenseManager.check();
        if (args.length != 2) {
            throw new Exception("Bad args number! Expected 2 arguments for tracks info, received " + args.length);
        }
        String input = args[0];
        System.out.print(Mp4MultipleStreamer.getTracksInfoInString(input));
        // The process exits right after printing, so no mixing starts in this mode.
        System.exit(0);
    }
}
