package com.norvanix.cdn.routing;

import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.Profile;

public interface IRoute {

    /**
     * @return stream name
     */
    String getName();

    /**
     * @return translated stream name
     */

    String getTranslatedName();

    /**
     * @return CDN node address
     */
    String getNodeAddress();

    /**
     * @return IStreamProfile if stream has one, otherwise null
     */
    IStreamProfile getProfile();

    /**
     * Factory so callers need not depend on RouteImplementation.
     */
    static IRoute createRoute(String name, String translatedName, String nodeAddress, Profile profile) {
        return new RouteImplementation(name, translatedName, nodeAddress, profile);
    }
}
