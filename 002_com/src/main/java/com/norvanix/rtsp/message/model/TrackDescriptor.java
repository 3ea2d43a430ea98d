/*
 * Data holder for one track in a TrackSet: track id, stream id, media type, state and a list of
 * feature strings. It does not override equals or hashCode, so sets of descriptors compare
 * instances by identity.
 */
package com.norvanix.rtsp.message.model;

import java.util.ArrayList;
import java.util.List;

public class TrackDescriptor {

    private String trackId;
    private String streamId;
    private String mediaType;
    private String state;
    private List<String> features;

    /**
     * Leaves features null, so getFeatures returns null until setFeatures is called. Only the
     * four-argument constructor starts with an empty list.
     */
    public TrackDescriptor() {
    }

    public TrackDescriptor(String trackId, String streamId, String mediaType, String state) {
        this.trackId = trackId;
        this.streamId = streamId;
        this.mediaType = mediaType;
        this.state = state;
        this.features = new ArrayList<>();
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }
}
