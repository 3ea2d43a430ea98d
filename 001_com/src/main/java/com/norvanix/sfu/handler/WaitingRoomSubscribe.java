/*
 * Holds the nickname and room name of a waiting-room subscription as a mutable bean with a
 * readable toString.
 */
package com.norvanix.sfu.handler;

public class WaitingRoomSubscribe {

    private String nickname;
    private String roomName;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    @Override
    public String toString() {
        // Both values are quoted, and a null field prints as the text null inside the quotes.
        final StringBuilder sb = new StringBuilder("WaitingRoomSubscribe{");
        sb.append("nickname='").append(nickname).append('\'');
        sb.append(", roomName='").append(roomName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
