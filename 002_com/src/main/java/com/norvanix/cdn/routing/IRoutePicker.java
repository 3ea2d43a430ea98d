/*
 * Strategy the routing table uses to choose where a viewer connects for a stream: an existing
 * proxy or transcoder route, an active transcoder, a new transcoder, or the origin. The two
 * methods that may need a new transcoder declare TranscoderUnavailableException.
 */
package com.norvanix.cdn.routing;

import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;

import java.util.List;
import java.util.Map;

public interface IRoutePicker {

    Route getBestRoute(String streamName, Profile profile) throws TranscoderUnavailableException;

    /**
     * Returns null rather than taking a new transcoder when no existing route fits.
     */
    Route getBestRouteNoTranscoder(String streamName, Profile profile);

    Route getBestRouteToActiveTranscoder(String name, VideoStreamProfileList profiles);

    String getActiveTranscodingNode(String streamName);

    String getNextAvailableTranscoder(String streamName, List<String> cdnGroups, String originGroup) throws TranscoderUnavailableException;

    String getOriginRoute(String streamName);

    Map<String, List<String>> getStreamRoutes(String streamName, Profile profile);
}
