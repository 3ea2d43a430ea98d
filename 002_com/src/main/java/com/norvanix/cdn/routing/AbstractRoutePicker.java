/*
 * Picks nodes and routes for a stream from the route group in the shared routing table. A route
 * whose next hop is the empty string is treated as the origin, and every other route leads to a
 * transcoder whose state comes from the table's transcoder state map. Helpers also write routes
 * and a requested profile into an insertion-ordered map for output.
 */
package com.norvanix.cdn.routing;

import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.server.commons.rmi.data.impl.VideoStreamProfileList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class AbstractRoutePicker implements IRoutePicker {
    protected final AbstractRoutingTable routingTable;

    public AbstractRoutePicker(AbstractRoutingTable rt) {
        routingTable = rt;
    }

    public String getOriginRoute(String streamName) {
        List<Route> routeGroup = routingTable.getRouteGroup(streamName);
        for (Route r : routeGroup) {
            if (r.getNextHop().equals("")) {
                return r.getNode();
            }
        }
        return null;
    }

    public String getActiveTranscodingNode(String streamName) {
        List<Route> routeGroup = routingTable.getRouteGroup(streamName);
        if (routeGroup.isEmpty()) {
            return null;
        }

        for (Route r : routeGroup) {
            if (r.getNextHop().equals("")) {
                continue;
            }
            CDNNodeState transcoderState = routingTable.transcodersState.get(r.getNode());
            // Active means the state is known and is neither PASSIVE nor
            // GROUP_CONNECTIONS_ALLOWED; the first such route in group order wins.
            if (transcoderState != null && !CDNNodeState.PASSIVE.equals(transcoderState) && !CDNNodeState.GROUP_CONNECTIONS_ALLOWED.equals(transcoderState)) {
                return r.getNode();
            }
        }
        return null;
    }

    /**
     * Returns best route to active transcoder
     * @param streamName to get route group from
     * @param requestedProfiles requested video profiles
     * @return best route to active transcoder
     */
    public Route getBestRouteToActiveTranscoder(String streamName, VideoStreamProfileList requestedProfiles) {
        // A route sharing a profile needs only a known non-PASSIVE state, so
        // GROUP_CONNECTIONS_ALLOWED qualifies, while the fallback without a shared profile needs
        // the stricter active test and keeps the first match.
        Route activeWithJointProfile = null;
        Route activeWithoutJointProfile = null;
        List<Route> routeGroup = routingTable.getRouteGroup(streamName);
        if (routeGroup.isEmpty()) {
            return null;
        }
        List<Profile> profiles = new ArrayList<Profile>(requestedProfiles.size());
        for (IVideoStreamProfile p : requestedProfiles) {
            Profile profile = new Profile();
            // The cast needs each requested profile to be a VideoStreamProfile, wrapped here as a
            // video-only Profile for hasJointProfile.
            profile.setVideo((VideoStreamProfile) p);
            profiles.add(profile);
        }

        // A joint match breaks both loops and beats an earlier fallback. Example: B is active
        // without a shared profile and C shares one in GROUP_CONNECTIONS_ALLOWED; B is recorded,
        // then C is returned. An empty request list yields null.
        for (Route r : routeGroup) {
            if (r.getNextHop().equals("")) {
                continue;
            }
            CDNNodeState transcoderState = routingTable.transcodersState.get(r.getNode());
            for (Profile p : profiles) {
                if (r.hasJointProfile(p)) {
                    if (transcoderState != null && !CDNNodeState.PASSIVE.equals(transcoderState)) {
                        activeWithJointProfile = r;
                        break;
                    }
                } else {
                    if (transcoderState != null && !CDNNodeState.PASSIVE.equals(transcoderState) && !CDNNodeState.GROUP_CONNECTIONS_ALLOWED.equals(transcoderState) && activeWithoutJointProfile == null) {
                        activeWithoutJointProfile = r;
                    }
                }
            }
            if (activeWithJointProfile != null) {
                break;
            }
        }
        if (activeWithJointProfile != null) {
            return activeWithJointProfile;
        } else {
            return activeWithoutJointProfile;
        }
    }

    protected void addRouteToStreamRoutesOutput(LinkedHashMap<String, List<String>> streamRoutes, Route r, String routeType) {
        List<String> routeProfile = new ArrayList<String>();
        for (IComponentStreamProfile profile: r.getProfiles()) {
            routeProfile.add(profile.toString());
        }
        // The key starts with the current map size, so entries stay distinct and ordered even for
        // the same node and type.
        streamRoutes.put(streamRoutes.size() + "-" + routeType + "-" + r.getNode(), routeProfile);
    }

    protected void addRequestedProfileToStreamRoutesOutput(LinkedHashMap<String, List<String>> streamRoutes, Profile profile) {
        List<String> requestedProfile = new ArrayList<String>();
        if (profile.getAudio() != null) {
            requestedProfile.add(profile.getAudio().toString());
        }
        if (profile.getVideo() != null) {
            requestedProfile.add(profile.getVideo().toString());
        }
        // The fixed key means a repeat call replaces the list while keeping its first position;
        // the entry also raises the size that numbers later route keys.
        streamRoutes.put("REQUESTED-PROFILE", requestedProfile);
    }

    protected String getOriginGroup(String streamName) {
        return routingTable.originsGroup.get(getOriginRoute(streamName));
    }
}
