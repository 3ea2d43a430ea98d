/*
 * Holds the criteria that Stream.matchesFilter tests: media session id, name, published flag and
 * status, each left null to skip that test. published is a boxed Boolean, so null can mean either
 * value rather than false. matchesFilter does not read the display list; this class only stores
 * it.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IStreamFilter;

import java.util.List;

/**
 * Fields to match streams against; a null field matches any value.
 */
public class StreamFilter implements IStreamFilter {

    private String mediaSessionId;
    private String name;
    private Boolean published;
    private StreamStatus status;
    /**
     * Names of the metrics to add to each stream found.
     */
    private List<String> display;

    /**
     * Returns the stored list itself, null until setDisplay runs.
     */
    public List<String> getDisplay() {
        return display;
    }

    public void setDisplay(List<String> display) {
        this.display = display;
    }

    @Override
    public String getMediaSessionId() {
        return mediaSessionId;
    }

    @Override
    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Boolean getPublished() {
        return published;
    }

    @Override
    public void setPublished(Boolean published) {
        this.published = published;
    }

    @Override
    public StreamStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(StreamStatus status) {
        this.status = status;
    }
}
