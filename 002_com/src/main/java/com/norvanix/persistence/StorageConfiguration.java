/*
 * Holds the server's persisted users, apps, per-app REST method sets and profiles, loaded once
 * from conf/database.yml and written back as YAML. getInstance parses the file with SnakeYAML,
 * maps it onto this class through Jackson, fills in or extends the REST method sets, and saves
 * immediately. The returned maps are the live state: services mutate them directly and then call
 * save, which serializes the shared instance as a whole.
 */
package com.norvanix.persistence;

import com.norvanix.oam.protocol.dto.ProfileDto;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.APIMethods;
import com.norvanix.server.commons.model.ServerApp;
import com.norvanix.server.commons.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class StorageConfiguration {
    private static final Logger log = LoggerFactory.getLogger("StorageConfiguration");
    /**
     * Resolved once at class load, and used by both load and save.
     */
    private static final File file = new File(Config.getFullPath("conf/database.yml"));
    private static ObjectMapper objectMapper = new ObjectMapper();
    private static StorageConfiguration STORAGE_CONFIGURATION;

    static {
        // Null fields are left out of saved YAML, and unknown keys in the file are ignored instead
        // of failing the load.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Lazy singleton guarded by the class lock. A failed load leaves the instance null, so the
     * next call tries to read the file again.
     */
    public static synchronized StorageConfiguration getInstance() {
        if (STORAGE_CONFIGURATION == null) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                Yaml yaml = new Yaml();
                Object data = yaml.load(inputStream);
                // YAML is first parsed into plain maps and lists and then converted, so keys in
                // the file must match the bean properties; keys absent from the file keep the
                // field defaults below.
                STORAGE_CONFIGURATION = objectMapper.convertValue(data, StorageConfiguration.class);
            } catch (Throwable e) {
                // Any read or mapping error, including a missing file, surfaces as
                // IllegalStateException with the cause attached.
                throw new IllegalStateException(e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
            // Fill default rest methods if empty
            if (STORAGE_CONFIGURATION.getRestMethods().size() == 0) {
                Map<String, Set<String>> defaultMethodMap = new HashMap<>();
                for (String appKey : STORAGE_CONFIGURATION.getApps().keySet()) {
                    defaultMethodMap.put(appKey, new HashSet<>(APIMethods.REST_METHODS));
                }
                STORAGE_CONFIGURATION.setRestMethods(defaultMethodMap);
            } else {
                for (String appKey : STORAGE_CONFIGURATION.getApps().keySet()) {
                    Set<String> methods = STORAGE_CONFIGURATION.getRestMethods().get(appKey);
                    // Apps with no entry in a non-empty map get no set. Only existing sets gain
                    // the HLS and RTSP play methods when those settings are on.
                    if (methods != null) {
                        // Add new methods for each app if corresponding setting is true
                        if (Settings.HLS_AUTH_ENABLED.getValue()) {
                            methods.add("playHLS");
                        }
                        if (Settings.RTSP_SERVER_AUTH_ENABLED.getValue()) {
                            methods.add("playRTSP");
                        }
                    }
                }
            }
            // Writes back the defaults and additions, so the file matches memory after the first
            // load.
            STORAGE_CONFIGURATION.save();
        }
        return STORAGE_CONFIGURATION;
    }

    private Map<String, User> users = new HashMap<>();
    private Map<String, ServerApp> apps = new HashMap<>();
    private Map<String, Set<String>> restMethods = new HashMap<>();
    private List<ProfileDto> profiles = new ArrayList<>();

    public Map<String, User> getUsers() {
        return users;
    }

    public void setUsers(Map<String, User> users) {
        this.users = users;
    }

    public Map<String, ServerApp> getApps() {
        return apps;
    }

    public void setApps(Map<String, ServerApp> apps) {
        this.apps = apps;
    }

    public Map<String, Set<String>> getRestMethods() {
        return restMethods;
    }

    public void setRestMethods(Map<String, Set<String>> restMethods) {
        this.restMethods = restMethods;
    }

    /**
     * A null from the file can reach this field through the setter; it is replaced by an empty
     * list on first read.
     */
    public List<ProfileDto> getProfiles() {
        if (profiles == null) {
            profiles = new ArrayList<>();
        }
        return profiles;
    }

    public void setProfiles(List<ProfileDto> profiles) {
        this.profiles = profiles;
    }

    public void save() {
        // Serializes the shared singleton instead of this object, so save called on any instance
        // writes the singleton's state.
        Map data = objectMapper.convertValue(STORAGE_CONFIGURATION, Map.class);
        Yaml yaml = new Yaml();
        long freeSpace = getFreeSpace();
        long dataSize = getDataSize(data, yaml);
        // Compares the YAML byte length with free space in conf/. On a shortfall the write is
        // skipped with only a warning, leaving memory ahead of the file.
        if (freeSpace < dataSize) {

            log.warn("Not enough free disk space");

            return;
        }
        FileWriter fileWriter = null;

        try {
            // FileWriter truncates the existing file before the dump, and write failures are
            // rethrown as IllegalStateException.
            fileWriter = new FileWriter(file);
            yaml.dump(data, fileWriter);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }


    private long getFreeSpace() {
        File dir = new File(Config.getFullPath("conf/"));
        long freeSpace = dir.getFreeSpace();

        if (log.isDebugEnabled()) {
            log.debug("Free space on disk = " + freeSpace + " bytes");
        }

        return freeSpace;
    }

    private long getDataSize(Object data, Yaml yaml) {
        // Measured on a separate dumpAsMap rendering, encoded with the platform default charset,
        // not on the exact text written by save.
        long size = yaml.dumpAsMap(data).getBytes().length;

        if (log.isDebugEnabled()) {
            log.debug("Write data size = " + size + " bytes");
        }

        return size;
    }
}
