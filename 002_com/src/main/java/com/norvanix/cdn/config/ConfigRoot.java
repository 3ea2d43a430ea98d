/*
 * Holds the profile map read from the YAML file. It can be filled through the setter after
 * no-argument construction, and profiles stays null until it is set.
 */
package com.norvanix.cdn.config;

import com.norvanix.cdn.profile.Profile;

import java.util.Map;

/**
 * Root of conf/cdn_profiles.yml: the map key names each profile.
 */
public class ConfigRoot {
    private Map<String, Profile> profiles;

    public ConfigRoot() {
    }

    public ConfigRoot(Map<String, Profile> profiles) {
        this.profiles = profiles;
    }

    public Map<String, Profile> getProfiles() {
        return profiles;
    }

    public void setProfiles(Map<String, Profile> profiles) {
        this.profiles = profiles;
    }
}
