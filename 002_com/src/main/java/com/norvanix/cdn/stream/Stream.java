/*
 * Mutable holder for a stream's name, next hop and profile list, built through
 * IStream.createStream or the package-private no-argument constructor plus setters.
 */
package com.norvanix.cdn.stream;

import com.norvanix.cdn.profile.IComponentStreamProfile;

import java.util.List;

public class Stream implements IStream {
    private String name;
    private String nextHop;
    private List<IComponentStreamProfile> profiles;

    Stream() {

    }

    /**
     * Stores the given list reference as is, so later changes by the caller show through
     * getProfiles.
     */
    Stream(String name, String nextHop, List<IComponentStreamProfile> profiles) {
        this.name = name;
        this.nextHop = nextHop;
        this.profiles = profiles;
    }


    public String getName() {
        return name;
    }

    public String getNextHop() {
        return nextHop;
    }

    public List<IComponentStreamProfile> getProfiles() {
        return profiles;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNextHop(String nextHop) {
        this.nextHop = nextHop;
    }

    public void setProfiles(List<IComponentStreamProfile> profiles) {
        this.profiles = profiles;
    }

    @Override
    public String toString() {
        // Each profile is rendered through the list's own toString.
        return "Stream{" +
                "name='" + name + '\'' +
                ", nextHop='" + nextHop + '\'' +
                ", profiles=" + profiles +
                '}';
    }
}
