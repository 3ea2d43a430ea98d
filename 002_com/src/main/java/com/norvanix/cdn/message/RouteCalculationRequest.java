/*
 * Request message carrying an id, a stream name, a list of node groups and optional audio and
 * video profiles, tagged ROUTE_CALCULATION_REQUEST by its constructor. The setters store
 * references only: the caller's list and profile objects are kept without copying.
 */
package com.norvanix.cdn.message;

import com.norvanix.cdn.profile.IComponentStreamProfile;

import java.util.List;

public class RouteCalculationRequest extends CDNMessage {

    /**
     * Free-form string; nothing here checks it for null or uniqueness.
     */
    private String id;
    //Stream name
    private String stream;
    //node groups
    private List<String> groups;
    //audio profile, can be null
    private IComponentStreamProfile audioProfile;
    //video profile, can be null
    private IComponentStreamProfile videoProfile;

    public RouteCalculationRequest() {
        this.type = MessageType.ROUTE_CALCULATION_REQUEST;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStream() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public IComponentStreamProfile getAudioProfile() {
        return audioProfile;
    }

    public void setAudioProfile(IComponentStreamProfile audioProfile) {
        this.audioProfile = audioProfile;
    }

    public IComponentStreamProfile getVideoProfile() {
        return videoProfile;
    }

    public void setVideoProfile(IComponentStreamProfile videoProfile) {
        this.videoProfile = videoProfile;
    }

    public List<String> getGroups() {
        return groups;
    }

    /**
     * Keeps the given list itself, so any later change the caller makes to that list shows up in
     * this message.
     */
    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    @Override
    public String toString() {
        // For the test's message this yields id='1', stream='stream', groups=[group], followed by
        // the two profiles' own strings.
        final StringBuilder sb = new StringBuilder("RouteCalculationRequest{");
        sb.append("id='").append(id).append('\'');
        sb.append(", stream='").append(stream).append('\'');
        sb.append(", groups=").append(groups);
        sb.append(", audioProfile=").append(audioProfile);
        sb.append(", videoProfile=").append(videoProfile);
        sb.append('}');
        return sb.toString();
    }
}
