/*
 * Read-only view of a named stream with its next hop and profile list; createStream builds the
 * package's Stream implementation.
 */
package com.norvanix.cdn.stream;

import com.norvanix.cdn.profile.IComponentStreamProfile;

import java.util.List;

public interface IStream {

    String getName();

    String getNextHop();

    List<IComponentStreamProfile> getProfiles();

    public static IStream createStream(String streamName, String nextHop, List<IComponentStreamProfile> profiles) {
        return new Stream(streamName, nextHop, profiles);
    }
}
