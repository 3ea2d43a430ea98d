/*
 * Describes how one media session is split into transcoding groups: an optional proxy group for
 * each of audio and video, plus sets of audio and video groups, along with inherited Context
 * fields. The setters keep the objects and sets they are given, so a later change to a passed set
 * shows through the getters. The two derived views build fresh sets on every call.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IStreamTranscodingGroupsParams;

import java.util.HashSet;
import java.util.Set;

public class StreamTranscodingGroupsParams extends Context implements IStreamTranscodingGroupsParams {

    private String mediaSessionId;

    private TranscodingGroupParams proxyAudioGroup;
    private TranscodingGroupParams proxyVideoGroup;
    private Set<TranscodingGroupParams> audioGroups;
    private Set<TranscodingGroupParams> videoGroups;

    @Override
    public String getMediaSessionId() {
        return mediaSessionId;
    }

    @Override
    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    @Override
    public TranscodingGroupParams getProxyAudioGroup() {
        return proxyAudioGroup;
    }

    @Override
    public void setProxyAudioGroup(TranscodingGroupParams proxyAudioGroup) {
        this.proxyAudioGroup = proxyAudioGroup;
    }

    @Override
    public TranscodingGroupParams getProxyVideoGroup() {
        return proxyVideoGroup;
    }

    @Override
    public void setProxyVideoGroup(TranscodingGroupParams proxyVideoGroup) {
        this.proxyVideoGroup = proxyVideoGroup;
    }

    @Override
    public Set<TranscodingGroupParams> getAudioGroups() {
        return audioGroups;
    }

    @Override
    public void setAudioGroups(Set<TranscodingGroupParams> audioGroups) {
        this.audioGroups = audioGroups;
    }

    @Override
    public Set<TranscodingGroupParams> getVideoGroups() {
        return videoGroups;
    }

    @Override
    public void setVideoGroups(Set<TranscodingGroupParams> videoGroups) {
        this.videoGroups = videoGroups;
    }

    /**
     * Merges the audio and video groups into a new HashSet and skips a null set. Equal entries
     * collapse, so audio {A} and video {A, B} give {A, B}, and two null sets give an empty set.
     * The proxy groups are not included.
     */
    @Override
    public Set<TranscodingGroupParams> getGroups() {
        HashSet<TranscodingGroupParams> res = new HashSet<>();
        if (audioGroups != null) {
            res.addAll(audioGroups);
        }
        if (videoGroups != null) {
            res.addAll(videoGroups);
        }
        return res;
    }

    /**
     * Holds zero, one or two entries depending on which proxies are non-null, and a single entry
     * when both proxies are equal.
     */
    @Override
    public Set<TranscodingGroupParams> getProxyGroups() {
        HashSet<TranscodingGroupParams> res = new HashSet<>();
        if (proxyAudioGroup != null) {
            res.add(proxyAudioGroup);
        }
        if (proxyVideoGroup != null) {
            res.add(proxyVideoGroup);
        }
        return res;
    }
}
