/*
 * Groups a participant nickname with a set of TrackInfo and a waiting-room flag.
 */
package com.norvanix.sfu.room.event.data;

import java.util.Set;

/**
 * Tracks info data structure
 */
public class TracksInfo {
    private String nickName;
    private Set<TrackInfo> info;
    /**
     * A boxed Boolean: the two-argument constructor passes false, but the no-argument constructor
     * leaves it null, so it can read as null, true or false.
     */
    private Boolean waitingRoom;

    public TracksInfo() {}

    public TracksInfo(String nickName, Set<TrackInfo> info) {
        this(nickName, info, false);
    }

    public TracksInfo(String nickName, Set<TrackInfo> info, Boolean waitingRoom) {
        this.nickName = nickName;
        this.info = info;
        this.waitingRoom = waitingRoom;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public Set<TrackInfo> getInfo() {
        return info;
    }

    public void setInfo(Set<TrackInfo> info) {
        this.info = info;
    }

    public Boolean getWaitingRoom() {
        return waitingRoom;
    }

    public void setWaitingRoom(Boolean waitingRoom) {
        this.waitingRoom = waitingRoom;
    }
}
