/*
 * Message carrying a profile name, an availability flag and the profile itself, tagged
 * PROFILE_UPDATE on construction.
 */
package com.norvanix.cdn.message;

import com.norvanix.cdn.profile.IComponentStreamProfile;

public class ProfileUpdate extends CDNMessage {
    private String name;
    private boolean available;
    /**
     * Declared as the interface type; the setter stores whatever implementation it is given.
     */
    private IComponentStreamProfile profile;


    public ProfileUpdate() {
        this.type = MessageType.PROFILE_UPDATE;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public IComponentStreamProfile getProfile() {
        return profile;
    }

    public void setProfile(IComponentStreamProfile profile) {
        this.profile = profile;
    }

    @Override
    public String toString() {
        // The name is printed inside quotes, so a null name shows as 'null', while the profile
        // uses its own toString.
        final StringBuilder sb = new StringBuilder("ProfileUpdate{");
        sb.append("name='").append(name).append('\'');
        sb.append(", available=").append(available);
        sb.append(", profile=").append(profile);
        sb.append('}');
        return sb.toString();
    }
}
