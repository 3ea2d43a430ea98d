/*
 * Narrows a set of mixer streams by audio level, video mute state and a streams selector. The
 * selector arrives either as one pattern string or as a list of names, through a JSON catch-all
 * setter.
 */
package com.norvanix.server.commons.rmi.data.impl;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;

public class MixerConstraintsAgentFilter extends AgentFilter {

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

    public List<String> getStreamsQuery() {
        return streamsQuery;
    }

    // "streams" is either a pattern string or a list of stream names
    @JsonAnySetter
    public void addQuery(String fieldName, Object fieldValue) {
        // Every other unknown JSON field is ignored.
        if (!fieldName.equals("streams"))
            return;
        if (fieldValue instanceof String)
            streamPattern = (String) fieldValue;
        else if (fieldValue instanceof List) {
            // An empty list becomes a fresh empty query, and a list whose first element is a
            // String is kept as given. Any other list, such as [1, 2], leaves streamsQuery
            // unchanged.
            if (((List) fieldValue).isEmpty())
                streamsQuery = new ArrayList<String>();
            else if (((List) fieldValue).get(0) instanceof String)
                streamsQuery = (List<String>) fieldValue;
        }
    }
}
