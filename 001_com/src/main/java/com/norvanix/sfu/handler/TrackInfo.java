/*
 * Mutable holder for a track request, read by the handler's muteTrack and changeQuality methods;
 * every field starts as null until it is set.
 */
package com.norvanix.sfu.handler;

public class TrackInfo {
    private String roomName;
    private String id;
    private String quality;
    private String tid;

    /**
     * Boxed so that an absent value stays null rather than false; muteTrack unboxes it, so it must
     * be set before that call.
     */
    private Boolean mute;

    private Boolean disabled;

    private String origin;

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public Boolean getMute() {
        return mute;
    }

    public void setMute(Boolean mute) {
        this.mute = mute;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * String fields are quoted and the Boolean fields are not; a null field prints as null inside
     * its quotes, for example roomName='null'.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TrackInfo{");
        sb.append("roomName='").append(roomName).append('\'');
        sb.append(", id='").append(id).append('\'');
        sb.append(", quality='").append(quality).append('\'');
        sb.append(", tid='").append(tid).append('\'');
        sb.append(", mute=").append(mute);
        sb.append(", disabled=").append(disabled);
        sb.append(", origin='").append(origin).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
