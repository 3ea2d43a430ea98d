/*
 * Carries a mixer constraint request on top of AgentFilter: which streams to target, plus an
 * optional audio level and video mute flag. The target arrives under one JSON property, streams,
 * which can be a single text value or a list of names, and addQuery sorts it into streamPattern or
 * streamsQuery.
 */
package com.norvanix.server.commons.rmi.data.impl;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;

public class MixerConstraintsAgentFilter extends AgentFilter {
    /**
     * Has no setter, so addQuery is the only place it is assigned.
     */
    private String streamPattern;
    private List<String> streamsQuery;
    private Integer audioLevel;
    private Boolean videoMuted;

    public Integer getAudioLevel() {
        return audioLevel;
    }

    public void setAudioLevel(Integer audioLevel) {
        this.audioLevel = audioLevel;
    }

    public Boolean getVideoMuted() {
        return videoMuted;
    }

    public void setVideoMuted(Boolean videoMuted) {
        this.videoMuted = videoMuted;
    }

    public String getStreamPattern() {
        return streamPattern;
    }

    public void setStreamsQuery(List<String> streamsQuery) {
        this.streamsQuery = streamsQuery;
    }

    public List<String> getStreamsQuery() {
        return streamsQuery;
    }

    /**
     * Jackson calls this for each JSON property that has no matching setter, and any name other
     * than streams is ignored. "cam1" becomes streamPattern, ["a","b"] becomes streamsQuery as
     * that same list object, and [] gives a fresh empty list. Only the first element is
     * type-checked. A list starting with a non-string, or any other value type, leaves both fields
     * unchanged.
     */
    @JsonAnySetter
    public void addQuery(String property, Object value) {
        if (!property.equals("streams")) return;
        if (value instanceof String) {
            streamPattern = (String) value;
        } else if (value instanceof List) {
            if (((List) value).isEmpty()) {
                streamsQuery = new ArrayList<>();
            } else if (((List) value).get(0) instanceof String) {
                streamsQuery = (List) value;
            }
        }
    }
}
