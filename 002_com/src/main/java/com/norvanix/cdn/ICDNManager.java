/*
 * Contract of a CDN node manager covering several jobs: resolving which node serves a stream,
 * reacting to local streams and profiles appearing or vanishing, editing per-stream access lists,
 * managing transcoding profiles, and listing or resetting node connections.
 */
package com.norvanix.cdn;

import com.norvanix.cdn.exception.NodeNotFoundException;
import com.norvanix.cdn.exception.ProfileAlreadyExistException;
import com.norvanix.cdn.exception.ProfileDoesNotExistException;
import com.norvanix.cdn.exception.TranscoderUnavailableException;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.routing.IRoute;
import com.norvanix.cdn.stream.IStream;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ICDNManager {
    String getRoute(String streamName);

    /**
     * In CDNTestManager, a name ending in a configured profile name is routed by its base name and
     * profile; any other name is routed by the exact name.
     */
    IRoute calculateRoute(String streamName, VideoStreamProfileList codecs, boolean transcodingAllowed) throws TranscoderUnavailableException;

    void onStreamAvailable(IStream stream);

    void onStreamUnavailable(IStream stream);

    void onProfileAvailable(IStream stream, IComponentStreamProfile profile);

    void onProfileUnavailable(IStream stream, IComponentStreamProfile profile);

    /**
     * CDNTestManager returns false when the change is refused, which happens off an origin or for
     * streams that already have a route.
     */
    boolean addACLEntries(String streamName, Set<String> entries);

    boolean removeACLEntries(String streamName, Set<String> entries);

    boolean removeACL(String streamName);

    List<ICDNNodeInfo> getNodes();

    void removeNode(String node) throws NodeNotFoundException;

    Map<String, String> getRoutes();

    Map<String, String> getRedundantTranscodings();

    Map<String, List<String>> getStreamRoutes(String streamName);

    Set<String> getAclEntries(String streamName);

    boolean allowedToPlay(String streamName, String ip);

    String getAclNodeId();

    Map<String, IStreamProfile> getProfiles();

    void addProfile(String name, IStreamProfile profile) throws ProfileAlreadyExistException;

    void removeProfile(String name) throws ProfileDoesNotExistException;

    void modifyProfile(String name, IStreamProfile profile) throws ProfileDoesNotExistException;

    IStreamProfile getStreamProfile(String streamName);

    void resetInboundConnection(String node) throws NodeNotFoundException;

    void resetOutboundConnection(String node) throws NodeNotFoundException;
}
