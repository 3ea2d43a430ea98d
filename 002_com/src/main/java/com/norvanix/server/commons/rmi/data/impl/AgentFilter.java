/*
 * Holds the criteria for an agent search in storage: session ids and stream names for both sides,
 * a URI, a status, media and record flags, and video profiles. The constructors chain, and each
 * one fills a few more fields on top of the shorter form. The copy constructor takes every field
 * from another filter. All state sits in plain mutable fields with no checks, so any field left
 * unset stays null, except the three flags.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.server.commons.rmi.data.IAgentFilter;

import java.util.List;

/**
 * Parameters for Agent search in storage
 */
public class AgentFilter implements IAgentFilter {

    private String                  localMediaSessionId;
    private String                  remoteMediaSessionId;
    private String                  localStreamName;
    private String                  remoteStreamName;
    private String                  uri;
    private String                  status;
    /**
     * Defaults ask for both audio and video with recording off. Constructors that take no flag
     * arguments keep these values.
     */
    private boolean                 hasAudio            = true;
    private boolean                 hasVideo            = true;
    private boolean                 record              = false;
    private List<VideoStreamProfile> profiles;

    public AgentFilter() {
    }

    /**
     * Stores the one argument as both local stream name and URI, so new AgentFilter("s1") gives
     * localStreamName "s1" and uri "s1".
     */
    public AgentFilter(String uri) {
        setLocalStreamName(uri);
        this.uri = uri;
    }

    public AgentFilter(String locStreamName, String remoteStreamName, String uri) {
        // The one-argument constructor first sets uri to locStreamName, and the assignment below
        // then replaces it. With ("a", "b", "u"), uri ends as "u", not "a".
        this(locStreamName);
        setRemoteStreamName(remoteStreamName);
        this.uri = uri;
    }

    public AgentFilter(String locStreamName, String remoteStreamName, String uri, List<VideoStreamProfile> profiles) {
        this(locStreamName, remoteStreamName, uri);
        // The list is kept by reference, so later changes to the caller's list show through this
        // filter.
        this.profiles = profiles;
    }

    public AgentFilter(String locStreamName, String remoteStreamName, String uri, boolean hasAudio, boolean hasVideo) {
        this(locStreamName, remoteStreamName, uri);
        this.hasAudio = hasAudio;
        this.hasVideo = hasVideo;
    }


    /**
     * Copies every field of another filter. The profiles list is shared with the source, not
     * duplicated.
     */
    public AgentFilter(AgentFilter filter) {
        // A null source leaves the new filter with its field defaults: strings and profiles null,
        // audio and video true, record false.
        if(filter == null) {
            return;
        }

        this.localMediaSessionId = filter.localMediaSessionId;
        this.remoteMediaSessionId = filter.remoteMediaSessionId;
        this.localStreamName = filter.localStreamName;
        this.remoteStreamName = filter.remoteStreamName;
        this.uri = filter.uri;
        this.status = filter.status;
        this.hasAudio = filter.hasAudio;
        this.hasVideo = filter.hasVideo;
        this.record = filter.record;
        this.profiles = filter.profiles;
    }

    public String getLocalStreamName() {
        return localStreamName;
    }

    public void setLocalStreamName(String localStreamName) {
        this.localStreamName = localStreamName;
    }

    public String getRemoteStreamName() {
        return remoteStreamName;
    }

    public void setRemoteStreamName(String remoteStreamName) {
        this.remoteStreamName = remoteStreamName;
    }

    public String getLocalMediaSessionId() {
        return localMediaSessionId;
    }

    public void setLocalMediaSessionId(String localMediaSessionId) {
        this.localMediaSessionId = localMediaSessionId;
    }

    public String getRemoteMediaSessionId() {
        return remoteMediaSessionId;
    }

    public void setRemoteMediaSessionId(String remoteMediaSessionId) {
        this.remoteMediaSessionId = remoteMediaSessionId;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isRecord() {
        return record;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public List<VideoStreamProfile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<VideoStreamProfile> profiles) {
        this.profiles = profiles;
    }

    @Override
    public String toString() {
        // The text is labelled WebRTCAgentFilter and quotes the booleans like strings, for example
        // hasAudio='true', so log searches must match this form.
        return "WebRTCAgentFilter{" +
                "localMediaSessionId='" + localMediaSessionId + '\'' +
                ", remoteMediaSessionId='" + remoteMediaSessionId + '\'' +
                ", localStreamName='" + localStreamName + '\'' +
                ", remoteStreamName='" + remoteStreamName + '\'' +
                ", uri='" + uri + '\'' +
                ", status='" + status + '\'' +
                ", record='" + record + '\'' +
                ", hasAudio='" + hasAudio + '\'' +
                ", hasVideo='" + hasVideo + '\'' +
                ", profiles='" + profiles + '\'' +
                '}';
    }
}
