/*
 * A mutable description of one track, with a no-argument constructor and a setter per field.
 * Fields stay null or false until they are set.
 */
package com.norvanix.sfu.room.event.data;

import java.util.List;

/**
 * Description of a published track sent to room participants.
 */
public class TrackInfo {
    private String id;
    private String type;
    private String contentType;
    /**
     * A free string that is stored and printed unchanged. Nothing here checks it against an SDP
     * section.
     */
    private String mid;
    /**
     * Defaults to false (not muted) until setMute is called.
     */
    private boolean mute;
    /**
     * setQuality stores the caller's list itself, not a copy. Later changes to that list show up
     * here and in toString.
     */
    private List<String> quality;

    public TrackInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public List<String> getQuality() {
        return quality;
    }

    public void setQuality(List<String> quality) {
        // A null argument is accepted, and toString then prints "quality=null".
        this.quality = quality;
    }

    @Override
    public String toString() {
        return "TrackInfo{" +
                "id=" + id +
                ", type=" + type +
                ", contentType=" + contentType +
                ", mid=" + mid +
                ", mute=" + mute +
                ", quality=" + quality +
                '}';
    }
}
