/*
 * Keeps a single process-wide set of named stream profiles. It is loaded from a YAML file when the
 * class initializes and written back to that file on every add, remove or modify. Reads go from
 * SnakeYAML to a generic object tree, which the Jackson ObjectMapper converts into ConfigRoot.
 * Writes take the reverse path through a Map. One lock object guards the in-memory map. Readers
 * get cloned copies, while mutators change the map and then rewrite the whole file while still
 * holding that lock.
 */
package com.norvanix.cdn.config;

import com.norvanix.cdn.exception.ProfileAlreadyExistException;
import com.norvanix.cdn.exception.ProfileDoesNotExistException;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.sdk.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Holds stream profile configurations
 */
public class ProfilesConfig {

    private static final Logger log = LoggerFactory.getLogger(ProfilesConfig.class);

    /**
     * The same File is used both for the load at startup and for every later dump.
     */
    private static final String configPath = Config.getFullPath("conf/cdn_profiles.yml");
    private static final File file = new File(configPath);

    /**
     * Static field initializers run in source order before the static block, so the mapper already
     * exists when the block configures it and then calls loadConfig().
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Global configuration instance, loaded when the class is initialized
     */
    private static final ProfilesConfig config;
    static {
        // NON_NULL leaves null properties out of the dumped YAML. Unknown keys in the file are
        // ignored instead of failing the load, and Jackson annotations are ignored in both
        // directions.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(DeserializationConfig.Feature.USE_ANNOTATIONS, false);
        objectMapper.configure(SerializationConfig.Feature.USE_ANNOTATIONS, false);

        // Load config
        config = loadConfig();
    }

    /**
     * A HashMap owned by this instance; every mutation of it happens inside synchronized(lock).
     */
    private final Map<String, Profile> profiles;
    private final Object lock = new Object();

    private ProfilesConfig(ConfigRoot config) {
        // A file with no profiles section yields an empty map, so no other method needs a null
        // check.
        if (config.getProfiles() == null) {
            profiles = new HashMap<>();
        } else {
            profiles = config.getProfiles();
        }
    }

    /**
     * Get global config instance
     */
    public static ProfilesConfig getInstance() {
        return config;
    }

    // Create instance from file config, or a default one if there is no file
    private static ProfilesConfig loadConfig() {
        // If no file exists the config starts empty, and nothing is written until the first add,
        // remove or modify.
        if (file.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                Yaml yaml = new Yaml();
                Object yamlObj = yaml.load(in);
                ConfigRoot configRoot = objectMapper.convertValue(yamlObj, ConfigRoot.class);
                return new ProfilesConfig(configRoot);
            } catch (Throwable t) {
                // Any read or mapping failure becomes an IllegalStateException. Because this runs
                // during class initialization, the first use of ProfilesConfig then fails with
                // ExceptionInInitializerError.
                throw new IllegalStateException(t);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e1) {
                        // A failure to close is only logged, and the config that was already built
                        // is still returned.
                        log.error("Failed to close config handle",e1);
                    }
                }
            }
        }
        log.info("No cdn profiles config, load default");
        return new ProfilesConfig(new ConfigRoot());
    }

    // Dump config file
    private static void dumpConfig(Map<String, Profile> profiles) {
        FileWriter fr = null;
        try {
            // FileWriter truncates the file, so each dump rewrites the full profile set rather
            // than appending.
            fr = new FileWriter(file);
            // Converting to a plain Map lets SnakeYAML dump ordinary maps and lists, and null
            // fields are dropped by the NON_NULL setting.
            Map<String, Object> yamlObj = objectMapper.convertValue(new ConfigRoot(profiles), Map.class);
            DumperOptions dumperOptions = new DumperOptions();
            // BLOCK style writes nested maps as indented lines instead of inline braces.
            dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            Yaml yaml = new Yaml(dumperOptions);
            yaml.dump(yamlObj, fr);
        } catch (Throwable th) {
            // A write failure reaches add, remove or modify only after the in-memory map has
            // already changed.
            throw new IllegalStateException(th);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Return copies of all configured profiles
     */
    public Map<String, IStreamProfile> getProfiles() {
        Map<String, IStreamProfile> profilesCopy = new HashMap<>();
        // Each stored value is cloned under the lock, so putting or removing entries in the
        // returned map never touches the stored one.
        synchronized (lock) {
            for (Map.Entry<String, Profile> entry : profiles.entrySet()) {
                profilesCopy.put(entry.getKey(), entry.getValue().clone());
            }
        }
        return profilesCopy;
    }

    /**
     * Return copies of all configured profiles as Profile
     */
    public Map<String, Profile> getProfilesInternal() {
        Map<String, Profile> profilesCopy = new HashMap<>();
        // Takes no lock itself; inside this class it is called only from add, remove and modify
        // while they hold lock.
        for (Map.Entry<String, Profile> entry : profiles.entrySet()) {
            profilesCopy.put(entry.getKey(), entry.getValue().clone());
        }
        return profilesCopy;
    }


    /**
     * Return all profile names
     */
    public Set<String> getProfilesNames() {
        // The size read before taking the lock only sets the initial capacity, and the names
        // themselves are collected under lock.
        Set<String> names = new HashSet<>(profiles.size());
        synchronized (lock) {
            for (Map.Entry entry: profiles.entrySet()) {
                names.add((String)entry.getKey());
            }
        }
        return names;
    }

    /**
     * Return the first profile whose name the specified stream name ends with
     */

    public Map.Entry<String, Profile> match(String name) {
        // When several keys are suffixes of the name, for example "720p" and "_720p" for
        // "cam1_720p", HashMap iteration order decides which one wins. The map's own entry is
        // returned, not a copy, and the result is null when nothing matches.
        synchronized (lock) {
            for (Map.Entry<String, Profile> entry : profiles.entrySet()) {
                if (name.endsWith(entry.getKey())) {
                    return entry;
                }
            }
        }
        return null;
    }

    public void add(String key, IStreamProfile profile) throws ProfileAlreadyExistException {
        synchronized (lock) {
            // A duplicate key is rejected before anything changes.
            if (profiles.containsKey(key)) {
                throw new ProfileAlreadyExistException("Can't add profile, " + key + " already present");
            }
            // The profile must be a Profile or the cast throws ClassCastException. It is stored as
            // given, not cloned.
            profiles.put(key, (Profile)profile);
            // Dumping a cloned snapshot while holding the lock keeps concurrent writers from
            // interleaving their file writes.
            dumpConfig(getProfilesInternal());
        }
    }

    public void remove(String key) throws ProfileDoesNotExistException {
        synchronized (lock) {
            if (!profiles.containsKey(key)) {
                throw new ProfileDoesNotExistException("Can't remove " + key + ", no such profile");
            }
            profiles.remove(key);
            dumpConfig(getProfilesInternal());
        }
    }

    public void modify(String key, IStreamProfile profile) throws ProfileDoesNotExistException {
        synchronized (lock) {
            if (!profiles.containsKey(key)) {
                throw new ProfileDoesNotExistException("Can't modify " + key + ", no such profile");
            }
            Profile p = profiles.get(key);
            // This is a merge: a null audio or video part in the incoming profile leaves the
            // stored part alone. An existing part is updated through its own modify(), and a
            // missing part is set to the incoming object.
            if (profile.getAudio() != null) {
                if (p.getAudio() != null) {
                    p.getAudio().modify(profile.getAudio());
                } else {
                    p.setAudio(profile.getAudio());
                }
            }
            if (profile.getVideo() != null) {
                if (p.getVideo() != null) {
                    p.getVideo().modify(profile.getVideo());
                } else {
                    p.setVideo(profile.getVideo());
                }
            }
            dumpConfig(getProfilesInternal());
        }
    }

}
