/*
 * One track's id with an active flag. The no-argument constructor leaves the id null and active
 * false, Java's defaults, until the setters fill them.
 */
package com.norvanix.rtsp.message.model;

public class TrackInfo {

    private String trackId;
    private boolean active;

    public TrackInfo() {

    }

    public TrackInfo(String trackId, boolean active) {
        this.trackId = trackId;
        this.active = active;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

}
